package com.amazon.avod.http.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.net.ATVServiceResponseParser;
import com.amazon.bolthttp.BoltException;

import javax.annotation.Nullable;

/**
 * Runs calls to one service API and parses their responses.
 *
 * @param <T> the parsed response
 */
public interface HttpCaller<T> {

    /**
     * Runs the call synchronously.
     */
    ExecutionResponse<T> execute(HttpServiceClientRequest request)
            throws AVODRemoteException, BoltException, RequestBuildException;

    ATVServiceResponseParser<T> getResponseParser();

    /**
     * The outcome of a call: the parsed response.
     */
    final class ExecutionResponse<T> {
        @Nullable private final T mValue;

        public ExecutionResponse(@Nullable final T value) {
            mValue = value;
        }

        @Nullable
        public T getValue() {
            return mValue;
        }
    }
}
