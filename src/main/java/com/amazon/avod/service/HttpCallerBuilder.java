package com.amazon.avod.service;

import com.amazon.avod.http.service.HttpCaller;
import com.amazon.avod.net.ATVServiceResponseParser;

/**
 * An interface to get callable HTTP clients.
 */
@Deprecated
public interface HttpCallerBuilder<T> {

    /** Specify the response parser */
    HttpCallerBuilder<T> withResponseParser(ATVServiceResponseParser<T> parser);

    /** Request fields used to build the outgoing request */
    HttpCallerBuilder<T> withRequestBuilder(String urlPath, HttpRequestType httpRequestType);

    /**
     * Specify the name of the client.
     */
    HttpCallerBuilder<T> withName(String name);

    /**
     * Specify a separate tracker for this remote call.
     */
    HttpCallerBuilder<T> withHttpTracker(String trackerId);

    /**
     * Specify a listener for the HTTP requests in this builder.
     */
    HttpCallerBuilder<T> withHttpResponseListener(BoltHttpCaller.ResponseListener<T> listener);

    /**
     * Use the aggressive timeout policy for this client
     */
    HttpCallerBuilder<T> withAggressivePolicy();

    /**
     * Use the no retry timeout policy for this client
     */
    HttpCallerBuilder<T> withNoRetryPolicy();

    /**
     * Use the no retry policy for this client.
     */
    HttpCallerBuilder<T> withNoRetryClient();
    
    /**
     * Build a http caller
     */
    HttpCaller<T> build();

    /**
     * Supported HTTP request types
     */
    public enum HttpRequestType {
        /**
         * Adding a type requires a matching entry in BoltHttpCaller.HTTP_METHOD_MAP, which maps
         * each type to a Bolt HTTP method.
         */
        GET,
        POST
    }
}
