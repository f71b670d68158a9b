/*
 * Serializes a request object to UTF-8 JSON bytes through a Jackson generator when the HTTP layer
 * asks for the body, and labels them application/json. The supplied generator decides which fields
 * are written. Nothing is cached, so each toRequestBody call serializes the object again.
 */
package com.amazon.avod.http;

import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * A {@link Request.Body} which uses a {@link JacksonJsonGenerator} to serialize a request.
 */
public class JsonRequestBody<T> extends Request.Body {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");

    @Nonnull
    private final JacksonJsonGenerator<? super T> mRequestGenerator;
    @Nonnull
    private final JsonFactory mFactory;
    @Nullable
    private final T mRequest;

    public JsonRequestBody(@Nonnull final JacksonJsonGenerator<? super T> requestGenerator, @Nonnull final JsonFactory factory, @Nullable final T request) {
        mRequestGenerator = requestGenerator;
        mFactory = factory;
        // The request may be null; how a null is written depends entirely on the supplied
        // generator.
        mRequest = request;
    }

    @Nonnull
    @Override
    public RequestBody toRequestBody() throws IOException {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        final JsonGenerator jsonGenerator = mFactory.createGenerator(outputStream, JsonEncoding.UTF8);

        mRequestGenerator.generate(mRequest, jsonGenerator);
        // Closing flushes the generator's buffered output into the byte stream; reading the bytes
        // before this could give partial or empty JSON.
        jsonGenerator.close();

        return RequestBody.create(JSON_MEDIA_TYPE, outputStream.toByteArray());
    }
}
