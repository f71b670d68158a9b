package com.amazon.avod.http;

import com.amazon.bolthttp.Request;

import javax.annotation.Nonnull;

import okhttp3.Headers;

/**
 * Interface to parse raw responses into type {@code T}.
 * 
 * @param <T> Parsed response type.
 */
public interface Parser<T> {

    /**
     * A parser that takes any response and returns {@code null}.
     */
    public static final Parser<Void> NO_OP_PARSER = new Parser<Void>() {
        // Ignores request, headers and body and always returns null, for requests whose response
        // content is not used.
        @Override
        public Void parse(@Nonnull final Request<Void> request, @Nonnull final Headers headers,
                          @Nonnull final byte[] body) throws Exception {
            return null;
        }
    };

    /**
     * Parses the supplied {@code body}.
     * 
     * @param request The request the response belongs to
     * @param headers The headers to use to parse the body
     * @param body The data that was downloaded
     * @throws Exception If not able to parse the response
     */
    public T parse(@Nonnull Request<T> request, @Nonnull Headers headers, @Nonnull byte[] body) throws Exception;

}
