// Stand-in for the sign-in library's TokenManagement: tokens and cookies of a registered account.
// With no token service here, a token is made for an account and key on first request and kept;
// an account that is not registered gets an error.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

public class TokenManagement {
    public static final String KEY_ALL_COOKIES = "com.amazon.identity.auth.device.api.cookiekeys.all";

    private final MapStore mStore;

    public TokenManagement(Context context) {
        mStore = new MapStore(context);
    }

    public MAPFuture<Bundle> getToken(String directedId, String tokenKey, Bundle options, Callback callback) {
        if (!mStore.isRegistered(directedId)) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "Account not registered"));
        }
        return MapStore.answer(callback, MapStore.value(mStore.token(directedId, tokenKey)), null);
    }

    public MAPFuture<Bundle> getCookies(String directedId, String domain, Bundle options, Callback callback) {
        if (!mStore.isRegistered(directedId) || domain == null) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "No cookies for this account"));
        }
        Bundle result = new Bundle();
        result.putStringArray(KEY_ALL_COOKIES, new String[] {
                "session-token=" + mStore.token(directedId, "cookie." + domain) + "; Domain=" + domain + "; Path=/"
        });
        return MapStore.answer(callback, result, null);
    }
}
