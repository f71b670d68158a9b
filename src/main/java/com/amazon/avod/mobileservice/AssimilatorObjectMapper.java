package com.amazon.avod.mobileservice;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Reads a data transform's answer ({@link TransformResponse}) into the wire model of its resource.
 * Wire models hold only the fields the app reads, so other fields of the answer are skipped.
 */
public class AssimilatorObjectMapper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Nonnull
    public <T> TransformResponse<T> readValue(@Nonnull final byte[] body, @Nonnull final Class<T> resourceClass)
            throws IOException {
        Preconditions.checkNotNull(body, "body");
        final JavaType type = OBJECT_MAPPER.getTypeFactory()
                .constructParametricType(TransformResponse.class, Preconditions.checkNotNull(resourceClass, "resourceClass"));
        return OBJECT_MAPPER.readValue(body, type);
    }
}
