// Stand-in for the sign-in library's MAPAccountManager (com.amazon.identity.auth.device.api): the
// accounts registered on this device. There is no sign-in service or UI here: registration takes
// the account id (and optionally a password) from the options, UI sign-in fails, and password
// confirmation checks the password given at registration.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class MAPAccountManager {
    private final Context mContext;
    private final MapStore mStore;

    public MAPAccountManager(Context context) {
        mContext = context;
        mStore = new MapStore(context);
    }

    /** The account this app is mapped to, else the primary account; null when signed out. */
    public String getAccount() {
        String mapped = mStore.mapping(MultipleAccountManager.PackageMappingType
                .createCurrentPackageMapping(mContext).key());
        return mapped != null ? mapped : mStore.primary();
    }

    public boolean isAccountRegistered(String directedId) {
        return mStore.isRegistered(directedId);
    }

    public MAPFuture<Bundle> registerAccount(RegistrationType registrationType, Bundle options, Callback callback) {
        String directedId = options != null ? options.getString(MapStore.KEY_ACCOUNT_ID) : null;
        if (directedId == null) {
            return MapStore.answer(callback, null,
                    MapStore.error(MapStore.ERROR_BAD_REQUEST, "No account id in the registration options"));
        }
        mStore.register(directedId, options.getString("password"));
        Bundle result = new Bundle();
        result.putString(MapStore.KEY_ACCOUNT_ID, directedId);
        return MapStore.answer(callback, result, null);
    }

    public MAPFuture<Bundle> registerAccountWithUI(Activity activity, SigninOption signinOption, Bundle options,
                                                   Callback callback) {
        return MapStore.answer(callback, null,
                MapStore.error(MapStore.ERROR_REGISTER_FAILED, "No sign-in UI on this device"));
    }

    public MAPFuture<Bundle> deregisterAccount(String directedId, Callback callback) {
        if (!mStore.isRegistered(directedId)) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "No such account"));
        }
        mStore.deregister(directedId);
        return MapStore.answer(callback, new Bundle(), null);
    }

    public MAPFuture<Bundle> deregisterDevice(Callback callback) {
        mStore.clear();
        return MapStore.answer(callback, new Bundle(), null);
    }

    public MAPFuture<Bundle> authenticateAccount(Activity activity, SigninOption signinOption, Bundle authData,
                                                 Bundle options, Callback callback) {
        String directedId = authData.getString(MapStore.KEY_ACCOUNT_ID);
        String stored = mStore.password(directedId);
        if (mStore.isRegistered(directedId) && stored != null && stored.equals(authData.getString("password"))) {
            Bundle result = new Bundle();
            result.putString(MapStore.KEY_ACCOUNT_ID, directedId);
            return MapStore.answer(callback, result, null);
        }
        return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_BAD_REQUEST, "Wrong credentials"));
    }
}
