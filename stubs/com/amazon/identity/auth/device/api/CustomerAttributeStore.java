// Stand-in for the sign-in library's CustomerAttributeStore: attributes of a registered account.
// No attribute service is here: a lookup answers the attributes its registration gave, else an error.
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
        Bundle attribute = peekAttribute(directedId, key);
        return attribute.containsKey(MapStore.KEY_VALUE) ? MapStore.answer(callback, attribute, null)
                : MapStore.answer(callback, null, attribute);
    }

    public MAPFuture<Bundle> getAttribute(String directedId, String key, Callback callback) {
        return getAttribute(directedId, key, callback, EnumSet.noneOf(GetAttributeOptions.class));
    }

    /** The attribute as stored on the device, without asking a service. */
    public Bundle peekAttribute(String directedId, String key) {
        String value = mStore.isRegistered(directedId) ? mStore.attribute(directedId, key) : null;
        return value != null ? MapStore.value(value) : MapStore.error(MapStore.ERROR_NO_ACCOUNT,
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
