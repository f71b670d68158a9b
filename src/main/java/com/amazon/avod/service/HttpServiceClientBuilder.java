/*
 * Configures an HttpCallerBuilder obtained from the shared ServiceClientSharedComponents and, on
 * build, wraps the resulting HttpCaller in a private AbstractServiceClient subclass. Each with*
 * method forwards its argument to that caller builder and returns this for chaining. The settings
 * therefore take effect only through the caller builder when build is called.
 */
package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.http.service.HttpServiceClient;
import com.amazon.avod.net.ATVServiceResponseParser;

import javax.annotation.Nonnull;

/**
 * Builds an {@link HttpServiceClient} the way {@link HttpCallerBuilder} builds its caller (from the
 * shared service client components), and wraps that caller.
 */
public class HttpServiceClientBuilder<T> {
    private final HttpCallerBuilder<T> mHttpCallerBuilder;

    private HttpServiceClientBuilder(@Nonnull final HttpCallerBuilder<T> httpCallerBuilder) {
        mHttpCallerBuilder = httpCallerBuilder;
    }

    @Nonnull
    public static <T> HttpServiceClientBuilder<T> newBuilder() {
        // Each builder starts from its own HttpCallerBuilder, taken from the shared component
        // instance.
        return new HttpServiceClientBuilder<>(ServiceClientSharedComponents.getInstance().<T>newHttpCallerBuilder());
    }

    public HttpServiceClientBuilder<T> withResponseParser(final ATVServiceResponseParser<T> parser) {
        mHttpCallerBuilder.withResponseParser(parser);
        return this;
    }

    public HttpServiceClientBuilder<T> withRequestBuilder(final String urlPath,
            final HttpCallerBuilder.HttpRequestType httpRequestType) {
        mHttpCallerBuilder.withRequestBuilder(urlPath, httpRequestType);
        return this;
    }

    public HttpServiceClientBuilder<T> withName(final String name) {
        mHttpCallerBuilder.withName(name);
        return this;
    }

    public HttpServiceClientBuilder<T> withHttpResponseListener(final BoltHttpCaller.ResponseListener<T> listener) {
        mHttpCallerBuilder.withHttpResponseListener(listener);
        return this;
    }

    public HttpServiceClientBuilder<T> withAggressivePolicy() {
        mHttpCallerBuilder.withAggressivePolicy();
        return this;
    }

    public HttpServiceClientBuilder<T> withNoRetryPolicy() {
        mHttpCallerBuilder.withNoRetryPolicy();
        return this;
    }

    public HttpServiceClientBuilder<T> withNoRetryClient() {
        mHttpCallerBuilder.withNoRetryClient();
        return this;
    }

    @Nonnull
    public HttpServiceClient<T> build() {
        // Builds the caller from everything set so far and wraps it. Client adds nothing to
        // AbstractServiceClient; it only makes that abstract class instantiable.
        return new Client<>(mHttpCallerBuilder.build());
    }

    private static final class Client<T> extends AbstractServiceClient<T> {
        Client(@Nonnull final HttpCaller<T> httpCaller) {
            super(httpCaller);
        }
    }
}
