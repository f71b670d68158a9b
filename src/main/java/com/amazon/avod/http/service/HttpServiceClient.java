package com.amazon.avod.http.service;

import com.amazon.avod.core.AVODRemoteException;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.bolthttp.BoltException;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A client of one service API: runs a call synchronously and returns its parsed response.
 *
 * @param <T> the parsed response
 */
public interface HttpServiceClient<T> {

    /**
     * Runs a call with these request (query) parameters.
     */
    T execute(@Nonnull Map<String, String> parameters) throws AVODRemoteException, BoltException, RequestBuildException;

    /**
     * Runs a call of the full request (parameters, headers, body).
     */
    T execute(@Nonnull HttpServiceClientRequest request) throws AVODRemoteException, BoltException, RequestBuildException;
}
