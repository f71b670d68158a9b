package com.amazon.avod.parser;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers for Jackson's streaming parser and generator.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * @return the token a JSON value starting with {@code startToken} ends on: the closing token
     * of an object or array, else the (scalar) token itself.
     */
    @Nullable
    public static JsonToken getExpectedEndToken(@Nullable final JsonToken startToken) {
        if (startToken == JsonToken.START_OBJECT) {
            return JsonToken.END_OBJECT;
        }
        if (startToken == JsonToken.START_ARRAY) {
            return JsonToken.END_ARRAY;
        }
        return startToken;
    }

    /**
     * Writes the string field only when there is a value.
     */
    public static void writeStringFieldIfPresent(@Nonnull final JsonGenerator generator, @Nonnull final String fieldName,
            @Nonnull final Optional<String> value) throws IOException {
        if (value.isPresent()) {
            generator.writeStringField(fieldName, value.get());
        }
    }
}
