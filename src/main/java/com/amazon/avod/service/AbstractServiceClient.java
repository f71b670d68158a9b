/*
 * Base for HTTP service clients. Both execute overloads end in the single HttpCaller given at
 * construction and return the value of its response. Parameter maps are first turned into a
 * request with HttpServiceClientRequestBuilder.
 */
package com.amazon.avod.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.http.service.HttpServiceClientRequest;
import com.amazon.avod.http.service.HttpServiceClientRequestBuilder;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A service client that runs its calls through one {@link HttpCaller} and returns the parsed value.
 *
 * @param <T> the parsed response
 */
public abstract class AbstractServiceClient<T> implements HttpServiceClient<T> {
    private final HttpCaller<T> mHttpCaller;

    protected AbstractServiceClient(@Nonnull final HttpCaller<T> httpCaller) {
        // A null caller fails at construction with a NullPointerException naming httpCaller,
        // rather than later during a call.
        mHttpCaller = Preconditions.checkNotNull(httpCaller, "httpCaller");
    }

    @Override
    public T execute(@Nonnull final Map<String, String> parameters)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // Wraps the map as request parameters and delegates to the request overload, so both entry
        // points share one path. A null map throws NullPointerException before any request is
        // built.
        return execute(HttpServiceClientRequestBuilder.newBuilder()
                .withRequestParameters(Preconditions.checkNotNull(parameters, "parameters"))
                .build());
    }

    @Override
    public T execute(@Nonnull final HttpServiceClientRequest request)
            throws AVODRemoteException, BoltException, RequestBuildException {
        // Exceptions from the caller propagate unchanged.
        return mHttpCaller.execute(Preconditions.checkNotNull(request, "request")).getValue();
    }
}
