// Stand-in for the sign-in library's AuthenticationMethod: signs a request for a registered
// account. The answer holds an "auth.headers" bundle with the account's ADP token and an
// HMAC-SHA256 signature (keyed by that token) of method, path and body; an account that is not
// registered gets an error.
package com.amazon.identity.auth.device.api;

import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AuthenticationMethod {
    public static final String KEY_AUTH_HEADERS = "auth.headers";

    private final MapStore mStore;
    private final String mDirectedId;
    private final AuthenticationType mType;

    AuthenticationMethod(MapStore store, String directedId, AuthenticationType type) {
        mStore = store;
        mDirectedId = directedId;
        mType = type;
    }

    public MAPFuture<Bundle> getAuthenticationHeadersForRequest(Uri uri, String method, Map<String, List<String>> headers,
            byte[] body, Callback callback) {
        if (mDirectedId == null || !mStore.isRegistered(mDirectedId)) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "Account not registered"));
        }
        final String token = mStore.token(mDirectedId, mType.name());
        final Bundle authHeaders = new Bundle();
        authHeaders.putString("x-adp-token", token);
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            mac.update((method + "\n" + uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                mac.update(body);
            }
            final StringBuilder signature = new StringBuilder();
            for (final byte b : mac.doFinal()) {
                signature.append(String.format("%02x", b));
            }
            authHeaders.putString("x-adp-signature", signature.toString());
        } catch (GeneralSecurityException e) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_BAD_REQUEST, e.getMessage()));
        }
        final Bundle result = new Bundle();
        result.putBundle(KEY_AUTH_HEADERS, authHeaders);
        return MapStore.answer(callback, result, null);
    }
}
