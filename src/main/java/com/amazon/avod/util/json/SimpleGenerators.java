/*
 * Writes single JSON scalars through a Jackson generator. Each generator class is exposed as a
 * stateless shared INSTANCE, so callers can pass it wherever a value generator is needed, such as
 * for map values.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writers for the JSON scalars.
 */
public final class SimpleGenerators {
    private SimpleGenerators() {
    }

    public static class StringGenerator implements JacksonJsonGenerator<String> {
        public static final StringGenerator INSTANCE = new StringGenerator();

        @Override
        public void generate(@Nonnull final String value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeString(value);
        }
    }

    public static class LongGenerator implements JacksonJsonGenerator<Long> {
        public static final LongGenerator INSTANCE = new LongGenerator();

        @Override
        public void generate(@Nonnull final Long value, @Nonnull final JsonGenerator generator) throws IOException {
            // The Long is unboxed to call the long overload, so a null value throws
            // NullPointerException rather than writing JSON null. BooleanGenerator unboxes the
            // same way.
            generator.writeNumber(value);
        }
    }

    public static class BooleanGenerator implements JacksonJsonGenerator<Boolean> {
        public static final BooleanGenerator INSTANCE = new BooleanGenerator();

        @Override
        public void generate(@Nonnull final Boolean value, @Nonnull final JsonGenerator generator) throws IOException {
            generator.writeBoolean(value);
        }
    }

    /**
     * Takes a primitive so that a boolean field can be written without boxing.
     */
    public static void generatePrimitiveBoolean(final boolean value, @Nonnull final JsonGenerator generator)
            throws IOException {
        generator.writeBoolean(value);
    }
}
