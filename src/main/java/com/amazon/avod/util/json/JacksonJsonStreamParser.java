package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parses a value from a streaming {@link JsonParser}. The parser is positioned on the first token
 * of the value when called, and is left on its last token (END_OBJECT, END_ARRAY or the scalar).
 */
public interface JacksonJsonStreamParser<T> {
    T parse(@Nonnull JsonParser parser) throws IOException, JsonContractException;
}
