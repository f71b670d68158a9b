// Part of the sign-in library stand-in (no such class in the library): the device's account state,
// kept in the app's private preferences. A device starts signed out; only registration calls add
// accounts. The first registered account is the primary (device owner) account.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Keeps every account fact as a string in one private preferences file: the account list
 * comma-joined under one key, and per-account entries under keys ending in "." plus the account id
 * (password, attribute and token entries), which deregister removes by that suffix along with any
 * entry whose value is the id. Each method reads or writes the file directly and synchronizes on
 * its own instance, so instances made from different contexts share data but not locks. answer
 * runs the callback on the caller's thread and returns a future already counted down, so get never
 * waits.
 */
final class MapStore {
    static final String KEY_ACCOUNT_ID = "com.amazon.dcp.sso.property.account.acctId";
    static final String KEY_ERROR_CODE = "com.amazon.dcp.sso.ErrorCode";
    static final String KEY_ERROR_MESSAGE = "com.amazon.dcp.sso.ErrorMessage";
    static final String KEY_VALUE = "value_key";
    static final int ERROR_NO_ACCOUNT = 3;
    static final int ERROR_BAD_REQUEST = 2;
    static final int ERROR_REGISTER_FAILED = 1;
    static final int ERROR_ACCOUNT_ALREADY_EXISTS = 4;

    private static final String PREFS = "map_stand_in";
    private static final String ACCOUNTS = "accounts";
    private static final String PRIMARY = "primary";

    private final SharedPreferences mPrefs;

    MapStore(Context context) {
        mPrefs = context.getApplicationContext() != null
                ? context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    synchronized List<String> accounts() {
        String joined = mPrefs.getString(ACCOUNTS, "");
        return joined.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joined.split(",")));
    }

    synchronized boolean isRegistered(String directedId) {
        return directedId != null && accounts().contains(directedId);
    }

    synchronized void register(String directedId, String password) {
        List<String> accounts = accounts();
        if (!accounts.contains(directedId)) {
            accounts.add(directedId);
        }
        SharedPreferences.Editor editor = mPrefs.edit().putString(ACCOUNTS, String.join(",", accounts));
        if (mPrefs.getString(PRIMARY, null) == null) {
            editor.putString(PRIMARY, directedId);
        }
        if (password != null) {
            editor.putString("password." + directedId, password);
        }
        editor.commit();
    }

    synchronized void deregister(String directedId) {
        List<String> accounts = accounts();
        accounts.remove(directedId);
        SharedPreferences.Editor editor = mPrefs.edit().putString(ACCOUNTS, String.join(",", accounts));
        for (String key : mPrefs.getAll().keySet()) {
            if (key.endsWith("." + directedId) || directedId.equals(mPrefs.getAll().get(key))) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    synchronized void clear() {
        mPrefs.edit().clear().commit();
    }

    synchronized String primary() {
        String primary = mPrefs.getString(PRIMARY, null);
        return isRegistered(primary) ? primary : null;
    }

    synchronized void setPrimary(String directedId) {
        mPrefs.edit().putString(PRIMARY, directedId).commit();
    }

    synchronized String mapping(String key) {
        String account = mPrefs.getString("mapping." + key, null);
        return isRegistered(account) ? account : null;
    }

    synchronized void setMapping(String key, String directedId) {
        mPrefs.edit().putString("mapping." + key, directedId).commit();
    }

    synchronized String attribute(String directedId, String key) {
        return mPrefs.getString("attribute." + key + "." + directedId, null);
    }

    synchronized void setAttribute(String directedId, String key, String value) {
        mPrefs.edit().putString("attribute." + key + "." + directedId, value).commit();
    }

    synchronized String password(String directedId) {
        return mPrefs.getString("password." + directedId, null);
    }

    /** A token issued to a registered account for a key, made on first request and then kept. */
    synchronized String token(String directedId, String tokenKey) {
        String prefKey = "token." + tokenKey + "." + directedId;
        String token = mPrefs.getString(prefKey, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mPrefs.edit().putString(prefKey, token).commit();
        }
        return token;
    }

    static Bundle error(int code, String message) {
        Bundle error = new Bundle();
        error.putInt(KEY_ERROR_CODE, code);
        error.putString(KEY_ERROR_MESSAGE, message);
        return error;
    }

    static Bundle value(String value) {
        Bundle result = new Bundle();
        result.putString(KEY_VALUE, value);
        return result;
    }

    /** Hands the outcome to the callback (if any) and returns it as a completed future. */
    static MAPFuture<Bundle> answer(Callback callback, Bundle result, Bundle error) {
        Answer answer = new Answer();
        if (error != null) {
            answer.mError = error;
            if (callback != null) {
                callback.onError(error);
            }
        } else {
            answer.mResult = result;
            if (callback != null) {
                callback.onSuccess(result);
            }
        }
        answer.mDone.countDown();
        return answer;
    }

    private static final class Answer implements MAPFuture<Bundle> {
        private final CountDownLatch mDone = new CountDownLatch(1);
        private Bundle mResult;
        private Bundle mError;

        @Override
        public Bundle get() throws MAPCallbackErrorException, InterruptedException {
            mDone.await();
            return outcome();
        }

        @Override
        public Bundle get(long timeout, TimeUnit unit)
                throws MAPCallbackErrorException, InterruptedException, ExecutionException, TimeoutException {
            if (!mDone.await(timeout, unit)) {
                throw new TimeoutException();
            }
            return outcome();
        }

        private Bundle outcome() throws MAPCallbackErrorException {
            if (mError != null) {
                throw new MAPCallbackErrorException(mError);
            }
            return mResult;
        }

        @Override
        public boolean isDone() {
            return mDone.getCount() == 0;
        }
    }
}
