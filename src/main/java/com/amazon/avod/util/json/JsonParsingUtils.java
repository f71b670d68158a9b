package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers shared by the model parsers.
 */
public final class JsonParsingUtils {
    private JsonParsingUtils() {
    }

    /**
     * Throws when a required field was not found (or was null) in the parsed JSON.
     *
     * @param parser the parser that reads the owning type, named in the message.
     */
    public static <T> T checkNotNull(@Nullable final T value, @Nonnull final Object parser,
            @Nonnull final String fieldName) throws JsonContractException {
        if (value == null) {
            throw new JsonContractException(String.format("Required field %s is missing (%s)",
                    fieldName, parser.getClass().getName()));
        }
        return value;
    }

    /**
     * As {@link #checkNotNull(Object, Object, String)}, naming where in the document the field was missing.
     */
    public static <T> T checkNotNull(@Nullable final T value, @Nonnull final Object parser,
            @Nonnull final String fieldName, @Nonnull final JsonLocation location) throws JsonContractException {
        if (value == null) {
            throw new JsonContractException(String.format("Required field %s is missing (%s)",
                    fieldName, parser.getClass().getName()), location);
        }
        return value;
    }

    public static void throwIfNotObject(@Nonnull final JsonNode node, @Nonnull final String typeName)
            throws JsonContractException {
        if (!node.isObject()) {
            throw new JsonContractException(String.format("Expected an object for %s but found %s",
                    typeName, node.getNodeType()));
        }
    }

    /**
     * Passes over the value of an unknown field: given the field's name (or the value's first
     * token), leaves the parser on the value's last token.
     */
    public static void skipIfNestedObject(@Nonnull final JsonToken token, @Nonnull final JsonParser parser)
            throws IOException {
        final JsonToken valueToken = token == JsonToken.FIELD_NAME ? parser.nextToken() : token;
        if (valueToken == JsonToken.START_OBJECT || valueToken == JsonToken.START_ARRAY) {
            parser.skipChildren();
        }
    }
}
