/*
 * Writes an enum constant as a JSON string value through a Jackson generator. A constant that
 * implements NamedEnum supplies its own value instead of its name.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes an enum constant as a JSON string, the counterpart of {@link EnumParser}.
 */
public class EnumGenerator<E extends Enum<E>> implements JacksonJsonGenerator<E> {
    /**
     * Private, so instances come only from newGenerator.
     */
    private EnumGenerator() {
    }

    @Nonnull
    public static <E extends Enum<E>> EnumGenerator<E> newGenerator(@Nonnull final Class<E> enumClass) {
        return new EnumGenerator<>();
    }

    @Override
    public void generate(@Nonnull final E value, @Nonnull final JsonGenerator generator) throws IOException {
        // A NamedEnum constant is written as getValue(); any other constant is written as name().
        generator.writeString(value instanceof NamedEnum ? ((NamedEnum) value).getValue() : value.name());
    }
}
