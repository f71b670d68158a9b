// Stand-in for the sign-in library's AuthenticationMethodFactory: makes the request signer of an
// account (a null account signs for none and fails).
package com.amazon.identity.auth.device.api;

import android.content.Context;

public class AuthenticationMethodFactory {
    private final Context mContext;
    private final String mDirectedId;

    public AuthenticationMethodFactory(Context context, String directedId) {
        mContext = context;
        mDirectedId = directedId;
    }

    public AuthenticationMethod newAuthenticationMethod(AuthenticationType type) {
        return new AuthenticationMethod(new MapStore(mContext), mDirectedId, type);
    }
}
