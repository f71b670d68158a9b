package com.amazon.avod.json;

import com.amazon.avod.http.Parser;
import com.amazon.bolthttp.Request;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Provides a {@link Parser} implementation that uses the singleton {@link JacksonCache} as its JSON
 * parsing engine.
 *
 * @param <T> Type of the object contained in the response.
 */
public class JacksonResponseParser<T> implements Parser<T> {
    private final Class<T> mTClass;
    private final ObjectReader mObjectReader;

    /**
     * Instantiate the {@link Parser} implementation.
     *
     * @param responseClass Class type of the resulting deserialized response.
     */
    public JacksonResponseParser(@Nonnull final Class<T> responseClass) {
        mTClass = Preconditions.checkNotNull(responseClass);
        // The reader is built once per parser and reused for every response. Jackson ObjectReader
        // instances are immutable and can be shared.
        mObjectReader = JacksonCache.OBJECT_MAPPER.readerFor(mTClass);
    }

    @Override
    public T parse(@Nonnull final Request<T> request, @Nonnull final Headers headers,
                   @Nonnull final byte[] body) throws Exception {
        // Only the body is used. The request and headers play no part in deserialization.
        Preconditions.checkNotNull(body, "body");
        return mObjectReader.readValue(body);
    }
}
