// Stand-in for the sign-in library's MAPAccountManager (com.amazon.identity.auth.device.api): the
// accounts registered on this device. There is no sign-in service or UI here: registration takes
// the account id (and optionally a password) from the options, and its other string options as the
// account's customer attributes (as the service would answer them, e.g. "PFM"); UI sign-in registers
// the account a test named with setUiSignIn (once), with the attributes named there, and fails
// without one, and password confirmation checks the password given at registration.
package com.amazon.identity.auth.device.api;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MAPAccountManager {
    private static volatile Bundle sUiSignIn;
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

    /** Every account registered on the device. */
    public Set<String> getAccounts() {
        return new HashSet<>(mStore.accounts());
    }

    public boolean isAccountRegistered(String directedId) {
        return mStore.isRegistered(directedId);
    }

    public MAPFuture<Bundle> registerAccount(RegistrationType registrationType, Bundle options, Callback callback) {
        String directedId = options != null ? options.getString(MapStore.KEY_ACCOUNT_ID) : null;
        if (directedId == null || directedId.isEmpty()) {
            return MapStore.answer(callback, null,
                    MapStore.error(MapStore.ERROR_BAD_REQUEST, "No account id in the registration options"));
        }
        mStore.register(directedId, options.getString("password"));
        for (String key : options.keySet()) {
            if (options.get(key) instanceof String && !key.equals(MapStore.KEY_ACCOUNT_ID) && !key.equals("password")) {
                mStore.setAttribute(directedId, key, options.getString(key));
            }
        }
        Bundle result = new Bundle();
        result.putString(MapStore.KEY_ACCOUNT_ID, directedId);
        return MapStore.answer(callback, result, null);
    }

    /**
     * The account the user signs in as on the next (absent) sign-in page; null for none.
     *
     * @param attributes the account's customer attributes, as key, value pairs
     */
    public static void setUiSignIn(String directedId, String... attributes) {
        Bundle account = null;
        if (directedId != null) {
            account = new Bundle();
            account.putString(MapStore.KEY_ACCOUNT_ID, directedId);
            for (int i = 0; i < attributes.length; i += 2) {
                account.putString(attributes[i], attributes[i + 1]);
            }
        }
        sUiSignIn = account;
    }

    public MAPFuture<Bundle> registerAccountWithUI(Activity activity, SigninOption signinOption, Bundle options,
                                                   Callback callback) {
        Bundle account = sUiSignIn;
        sUiSignIn = null;
        if (account == null) {
            return MapStore.answer(callback, null,
                    MapStore.error(MapStore.ERROR_REGISTER_FAILED, "No sign-in UI on this device"));
        }
        return registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, account, callback);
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

    public MAPFuture<Bundle> authenticateAccountWithUI(Activity activity, SigninOption signinOption, Bundle options,
                                                       Callback callback) {
        return MapStore.answer(callback, null,
                MapStore.error(MapStore.ERROR_BAD_REQUEST, "No sign-in UI on this device"));
    }

    public MAPFuture<Bundle> recoverAccount(Activity activity, Bundle recoverAccountContext, Bundle options,
                                            Callback callback) {
        return MapStore.answer(callback, null,
                MapStore.error(MapStore.ERROR_BAD_REQUEST, "No sign-in UI on this device"));
    }

    /** A fresh link code for a registered account, valid for ten minutes. */
    public MAPFuture<Bundle> generatePreAuthorizedLinkCode(Bundle options, Callback callback) {
        String directedId = options != null ? options.getString(MapStore.KEY_ACCOUNT_ID) : null;
        if (!mStore.isRegistered(directedId)) {
            return MapStore.answer(callback, null, MapStore.error(MapStore.ERROR_NO_ACCOUNT, "No such account"));
        }
        Bundle result = new Bundle();
        result.putString("pre_authorized_link_code",
                UUID.randomUUID().toString().replace("-", "").substring(0, 6).toUpperCase(Locale.US));
        result.putLong("link_code_expiry", System.currentTimeMillis() + 10 * 60 * 1000L);
        return MapStore.answer(callback, result, null);
    }

    /** Options of the sign-in pages' look. */
    public static final class AuthPortalActivityUIOptions {
        public enum ProgressBarState { SPINNER_SMALL, SPINNER_MEDIUM, SPINNER_LARGE }

        public enum ScreenPosition { TOP_CENTER, CENTER_CENTER, BOTTOM_CENTER }

        private AuthPortalActivityUIOptions() {
        }
    }

    /** Error codes of registration, as carried under the error code key of an error bundle. */
    public enum RegistrationError {
        REGISTER_FAILED(MapStore.ERROR_REGISTER_FAILED),
        BAD_REQUEST(MapStore.ERROR_BAD_REQUEST),
        NO_ACCOUNT(MapStore.ERROR_NO_ACCOUNT),
        ACCOUNT_ALREADY_EXISTS(MapStore.ERROR_ACCOUNT_ALREADY_EXISTS);

        private final int mValue;

        RegistrationError(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }

        /** The error with the given code, else the given fallback. */
        public static RegistrationError fromValue(int value, RegistrationError fallback) {
            for (RegistrationError error : values()) {
                if (error.mValue == value) {
                    return error;
                }
            }
            return fallback;
        }
    }
}
