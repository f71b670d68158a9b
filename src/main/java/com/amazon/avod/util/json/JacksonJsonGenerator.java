package com.amazon.avod.util.json;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Writes a value to a streaming {@link JsonGenerator}.
 */
public interface JacksonJsonGenerator<T> {
    void generate(T value, @Nonnull JsonGenerator generator) throws IOException;
}
