package com.amazon.avod.cache;

import com.amazon.avod.util.CallbackParser;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * Fetches a cache's response from the network. Where a parse callback is given, the retriever's
 * parser hands it the raw bytes and the parsed response, so that the cache can write them to disk.
 *
 * @param <Request> the request the cache is keyed by
 * @param <Response> the parsed response
 */
public abstract class NetworkRetriever<Request extends PrioritizedRequest, Response> {
    public abstract Response get(@Nonnull Request request,
            @Nonnull Optional<CallbackParser.Callback<Response>> callbackOptional) throws Exception;
}
