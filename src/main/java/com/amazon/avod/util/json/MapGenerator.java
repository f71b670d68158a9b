/*
 * Writes a map as one JSON object, in the order the map's entries iterate. Each field is named
 * from its key, and each value is written by the value generator given at creation.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Writes a map as a JSON object whose field names are the keys' strings (an enum key by
 * {@link NamedEnum#getValue()} where it has it).
 */
public class MapGenerator<K, V> implements JacksonJsonGenerator<Map<K, V>> {
    private final JacksonJsonGenerator<V> mValueGenerator;

    private MapGenerator(@Nonnull final JacksonJsonGenerator<V> valueGenerator) {
        mValueGenerator = Preconditions.checkNotNull(valueGenerator, "valueGenerator");
    }

    @Nonnull
    public static <K, V> MapGenerator<K, V> newGenerator(@Nonnull final Class<K> keyClass,
            @Nonnull final JacksonJsonGenerator<V> valueGenerator) {
        return new MapGenerator<>(valueGenerator);
    }

    @Override
    public void generate(@Nonnull final Map<K, V> value, @Nonnull final JsonGenerator generator) throws IOException {
        generator.writeStartObject();
        for (final Map.Entry<K, V> entry : value.entrySet()) {
            final K key = entry.getKey();
            // A key that is not a NamedEnum is named by String.valueOf. So an enum that does not
            // implement NamedEnum is written by its toString, and a number key such as 42 becomes
            // the field name "42".
            generator.writeFieldName(key instanceof NamedEnum ? ((NamedEnum) key).getValue() : String.valueOf(key));
            mValueGenerator.generate(entry.getValue(), generator);
        }
        generator.writeEndObject();
    }
}
