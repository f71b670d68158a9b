// Stand-in for the sign-in library's TokenManagement: tokens and cookies of a registered account.
// With no token service here, a token is made for an account and key on first request and kept;
// an account that is not registered gets an error.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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

    /** A token of the given key held by an actor (profile) of the account; the actor shares the account's registration. */
    public MAPFuture<Bundle> getTokenForActor(Context context, String accountDirectedId, String actorDirectedId,
            String tokenKey, String unused, Bundle options, Callback callback) {
        if (!mStore.isRegistered(accountDirectedId) || actorDirectedId == null) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "Actor not registered"));
        }
        return MapStore.answer(callback, MapStore.value(mStore.token(accountDirectedId, actorDirectedId + "/" + tokenKey)), null);
    }

    /** Blocking form of getToken: the token's value, waiting at most timeoutMillis. */
    public String getValue(String directedId, String tokenKey, Bundle options, long timeoutMillis)
            throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
        return getToken(directedId, tokenKey, options, null).get(timeoutMillis, TimeUnit.MILLISECONDS).getString(MapStore.KEY_VALUE);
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
