/*
 * Maps a JSON string to an enum constant of one class. The string parser reads the value first, so
 * a non-string value fails before any lookup. Both parse forms share one linear lookup, which
 * compares the string against every constant's JSON form on each call.
 */
package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parses a JSON string as an enum constant: by {@link NamedEnum#getValue()} where the enum has it,
 * else by the constant's name. An unknown string is a {@link JsonContractException}.
 */
public class EnumParser<E extends Enum<E>> implements JacksonJsonParser<E> {
    private final Class<E> mEnumClass;

    private EnumParser(@Nonnull final Class<E> enumClass) {
        mEnumClass = Preconditions.checkNotNull(enumClass, "enumClass");
    }

    @Nonnull
    public static <E extends Enum<E>> EnumParser<E> newParser(@Nonnull final Class<E> enumClass) {
        return new EnumParser<>(enumClass);
    }

    @Override
    @Nonnull
    public E parse(@Nonnull final JsonParser parser) throws IOException, JsonContractException {
        return forValue(SimpleParsers.StringParser.INSTANCE.parse(parser));
    }

    @Override
    @Nonnull
    public E parse(@Nonnull final JsonNode node) throws JsonContractException {
        return forValue(SimpleParsers.StringParser.INSTANCE.parse(node));
    }

    @Nonnull
    private E forValue(@Nonnull final String value) throws JsonContractException {
        for (final E constant : mEnumClass.getEnumConstants()) {
            // Matching is exact and case sensitive. A NamedEnum constant is matched only by its
            // getValue string, never also by its name. If two constants share a string, the one
            // declared first wins.
            final String name = constant instanceof NamedEnum ? ((NamedEnum) constant).getValue() : constant.name();
            if (value.equals(name)) {
                return constant;
            }
        }
        throw new JsonContractException(String.format("Unknown %s value %s", mEnumClass.getSimpleName(), value));
    }
}
