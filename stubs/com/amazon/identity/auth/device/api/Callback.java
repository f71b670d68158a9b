// Stand-in for the sign-in library's Callback (com.amazon.identity.auth.device.api): the answer to
// an account call, as a result or an error bundle.
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
