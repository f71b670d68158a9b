// Stand-in for the sign-in library's CustomerAttributeStore: attributes of a registered account.
// No attribute service is here, so every lookup answers with an error.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumSet;

public class CustomerAttributeStore {
    private final MapStore mStore;

    private CustomerAttributeStore(Context context) {
        mStore = new MapStore(context);
    }

    public static CustomerAttributeStore getInstance(Context context) {
        return new CustomerAttributeStore(context);
    }

    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback,
                                          EnumSet<GetAttributeOptions> options) {
        String message = mStore.isRegistered(directedId) ? "No attribute " + key : "Account not registered";
        return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, message));
    }

    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback) {
        return getAttribute(directedId, key, callback, EnumSet.noneOf(GetAttributeOptions.class));
    }

    /** The attribute as stored on the device, without asking a service: here never stored. */
    public Bundle peekAttribute(String directedId, String key) {
        return MapStore.error(MapStore.ERROR_NO_ACCOUNT,
                mStore.isRegistered(directedId) ? "No attribute " + key : "Account not registered");
    }

    /** The value in an attribute result bundle, or null when it holds none. */
    public static String getValueOrAttributeDefault(Bundle result) {
        return result == null ? null : result.getString(MapStore.KEY_VALUE);
    }

    public enum GetAttributeOptions {
        ForceRefresh
    }
}
