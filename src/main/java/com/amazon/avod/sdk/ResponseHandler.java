package com.amazon.avod.sdk;

import android.os.Bundle;

/**
 * Receives the answer of the Amazon Instant Video app to a request, on the main thread.
 */
public interface ResponseHandler {
    /**
     * @param responseType whether the request succeeded
     * @param response the whole answer, with the keys of {@link ParameterKeys}
     */
    void onResponse(Constants.CallResponseType responseType, Bundle response);
}
