// Stand-in for the sign-in library's MAPCallbackErrorException: a failed account call, carrying the
// error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public class MAPCallbackErrorException extends Exception {
    private final Bundle mErrorBundle;

    public MAPCallbackErrorException(Bundle errorBundle) {
        super(errorBundle != null ? errorBundle.getString(MapStore.KEY_ERROR_MESSAGE) : null);
        mErrorBundle = errorBundle;
    }

    public Bundle getErrorBundle() {
        return mErrorBundle;
    }
}
