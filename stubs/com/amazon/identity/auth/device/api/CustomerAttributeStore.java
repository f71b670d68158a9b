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

    public enum GetAttributeOptions {
        ForceRefresh
    }
}
