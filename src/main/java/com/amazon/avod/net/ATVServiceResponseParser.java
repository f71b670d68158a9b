package com.amazon.avod.net;

import com.amazon.avod.core.AVODRemoteException;

/**
 * Turns the text of a service response into its model; a failed or malformed response is thrown
 * as an {@link AVODRemoteException}.
 *
 * @param <T> the model the response is parsed into
 */
public interface ATVServiceResponseParser<T> {
    T parseResponse(String serviceResponse) throws AVODRemoteException;
}
