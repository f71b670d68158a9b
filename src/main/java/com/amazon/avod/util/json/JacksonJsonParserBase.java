package com.amazon.avod.util.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Base of the model parsers: holds the {@link ObjectMapper} they share with their nested parsers.
 */
public abstract class JacksonJsonParserBase<T> implements JacksonJsonParser<T> {
    protected final ObjectMapper mObjectMapper;

    protected JacksonJsonParserBase(@Nonnull final ObjectMapper objectMapper) {
        mObjectMapper = Preconditions.checkNotNull(objectMapper, "objectMapper");
    }
}
