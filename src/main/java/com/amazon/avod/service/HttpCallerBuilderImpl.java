/*
 * Collects the settings for one BoltHttpCaller through chained calls and then builds it. URL path,
 * request type and parser are required and checked in build; the response listener is optional and
 * passed through as is. The name, tracker and policy methods accept their calls and return this
 * without storing anything, so they have no effect on the caller that is built.
 */
package com.amazon.avod.service;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.avod.perf.MetricsDebugger;
import com.google.common.base.Preconditions;

/**
 * An implementation of the {@link HttpCallerBuilder} interface.
 */
@Deprecated
public class HttpCallerBuilderImpl<T> implements HttpCallerBuilder<T> {

    /**
     * Null until withRequestBuilder sets it together with the URL path.
     */
    private HttpRequestType mHttpRequestType;
    private final ServiceClientSharedComponents mSharedComponents;
    private final MetricsDebugger mMetricsDebugger;

    private String mUrlPath;
    private ATVServiceResponseParser<T> mParser;
    private BoltHttpCaller.ResponseListener<T> mResponseListener;

    @Deprecated
    public HttpCallerBuilderImpl(final ServiceClientSharedComponents sharedComponents, final MetricsDebugger metricsDebugger) {
        mSharedComponents = sharedComponents;
        mMetricsDebugger = metricsDebugger;
    }

    /** Specify the response parser */
    @Override
    public final HttpCallerBuilderImpl<T> withResponseParser(final ATVServiceResponseParser<T> parser) {
        mParser = parser;
        return this;
    }

    /** Request fields used to build the outgoing request */
    @Override
    public final HttpCallerBuilderImpl<T> withRequestBuilder(
            final String urlPath,
            final HttpRequestType httpRequestType) {
        // Calling again replaces both values; the builder keeps only the last pair.
        mHttpRequestType = httpRequestType;
        mUrlPath = urlPath;
        return this;
    }
    
    /**
     * Accepted for compatibility; the name is not used.
     */
    @Override
    public HttpCallerBuilderImpl<T> withName(final String name) {
        //Unused by the Bolt implementation
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withHttpTracker(final String trackerId) {
        //Unused by the Bolt implementation
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withAggressivePolicy() {
        //Unused by the Bolt implementation
        return this;
    }

    @Override
    public final HttpCallerBuilderImpl<T> withNoRetryClient() {
        //Unused by the Bolt implementation
        return this;
    }

    /**
     * Unlike the other setters, returns the interface type, so calls chained after it see only
     * HttpCallerBuilder methods.
     */
    @Override
    public final HttpCallerBuilder<T> withNoRetryPolicy() {
        return this;
    }

    /**
     * Build a http caller
     */
    @Override
    public final HttpCaller<T> build() {
        // Example: calling build without withResponseParser throws NullPointerException with
        // "response parser was not specified, can't build HttpServiceClient".
        verify();

        // The builder is not reset, so a second build yields another caller with the same
        // settings.
        return new BoltHttpCaller<T>(mSharedComponents, mUrlPath, mHttpRequestType, mParser, mResponseListener);
    }


    private void verify() {
        verifySingle("urlPath", mUrlPath);
        verifySingle("http request type", mHttpRequestType);
        verifySingle("response parser", mParser);
    }

    private void verifySingle(final String description, final Object object) {
        Preconditions.checkNotNull(object, description + " was not specified, can't build HttpServiceClient");
    }

    @Override
    public final HttpCallerBuilder<T> withHttpResponseListener(final BoltHttpCaller.ResponseListener<T> listener) {
        // Optional; a listener that is null or never set leaves the built caller without
        // callbacks.
        mResponseListener = listener;
        return this;
    }
}
