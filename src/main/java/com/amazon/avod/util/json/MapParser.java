/*
 * Reads a JSON object into an immutable map. Each field name is wrapped as a text node for the key
 * parser, so any parser that accepts a JSON string, such as an enum or string parser, can read
 * keys. Entries are gathered in a LinkedHashMap to keep document order until the immutable copy is
 * made.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Parses a JSON object as a map: each field name is read by the key parser (as a JSON string), each
 * value by the value parser. Fields whose value is null are left out; a repeated name keeps its
 * last value.
 */
public class MapParser<K, V> implements JacksonJsonParser<ImmutableMap<K, V>> {
    private final JacksonJsonParser<K> mKeyParser;
    private final JacksonJsonParser<V> mValueParser;

    private MapParser(@Nonnull final JacksonJsonParser<K> keyParser, @Nonnull final JacksonJsonParser<V> valueParser) {
        mKeyParser = Preconditions.checkNotNull(keyParser, "keyParser");
        mValueParser = Preconditions.checkNotNull(valueParser, "valueParser");
    }

    @Nonnull
    public static <K, V> MapParser<K, V> newParser(@Nonnull final JacksonJsonParser<K> keyParser,
            @Nonnull final JacksonJsonParser<V> valueParser) {
        return new MapParser<>(keyParser, valueParser);
    }

    @Override
    @Nonnull
    public ImmutableMap<K, V> parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        JsonValidator.checkEqual(JsonToken.START_OBJECT, parser.getCurrentToken(), parser);
        final Map<K, V> map = new LinkedHashMap<>();
        // Each pass starts on a FIELD_NAME, and nextToken then moves to the value. The value
        // parser leaves the stream on the value's last token, so the next pass finds the next name
        // or END_OBJECT.
        for (JsonToken token = parser.nextToken(); JsonValidator.isInsideObject(token); token = parser.nextToken()) {
            // The key is parsed before its value is checked for null. So on this path an unknown
            // key fails even when its value is null, while the tree form below skips such a field
            // without parsing its key.
            final K key = mKeyParser.parse(TextNode.valueOf(parser.getCurrentName()));
            if (parser.nextToken() != JsonToken.VALUE_NULL) {
                // Putting an existing key replaces its value but keeps the key's first position:
                // {"a":1,"b":3,"a":2} gives a=2 and then b=3.
                map.put(key, mValueParser.parse(parser));
            }
        }
        return ImmutableMap.copyOf(map);
    }

    @Override
    @Nonnull
    public ImmutableMap<K, V> parse(@Nonnull final JsonNode node) throws IOException, JsonContractException {
        JsonParsingUtils.throwIfNotObject(node, "map");
        final Map<K, V> map = new LinkedHashMap<>();
        for (final Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext();) {
            final Map.Entry<String, JsonNode> field = fields.next();
            if (!field.getValue().isNull()) {
                map.put(mKeyParser.parse(TextNode.valueOf(field.getKey())), mValueParser.parse(field.getValue()));
            }
        }
        return ImmutableMap.copyOf(map);
    }
}
