package com.amazon.avod.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A {@link ServiceConnection} that wants to bind with the foreground user of a multi-user
 * device on devices that only run as part of that user.
 */
public abstract class ForegroundUserServiceConnection implements ServiceConnection {

    /**
     * Sentinel meaning no foreground profile was known at construction; it turns off the check in
     * checkForegroundUserHasNotChanged.
     */
    private static final int CANNOT_CONNECT_AS_FOREGROUND_PROFILE = -1;
    private static final String MULTIPLE_PROFILE_HELPER_PACKAGE_NAME =
            "com.amazon.android.os.MultipleProfileHelper";
    private final int mForegroundProfileId;

    /**
     * Creates a new ForegroundUserServiceConnection.
     */
    protected ForegroundUserServiceConnection() {
        int foregroundId;
        try {
            // Throws IllegalStateException when the helper class is absent or returns something
            // other than an Integer.
            foregroundId = getForegroundProfileId();
        } catch (IllegalStateException e) {
            // No foreground profile could be determined.
            foregroundId = CANNOT_CONNECT_AS_FOREGROUND_PROFILE;
        }
        // Fixed at construction, so later binds and checks use the profile that was in the
        // foreground then.
        mForegroundProfileId = foregroundId;
    }

    /**
     * Binds the {@link ServiceConnection} to the foreground user.
     *
     * @param context The activity or application context
     * @param intent An intent to the service
     * @param conn The ServiceConnection for tracking the bind state
     * @param flags Options for the bind
     * @return true if the bind succeeds
     * @throws ClassNotFoundException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    protected boolean bindForForegroundUser(
            final Context context,
            final Intent intent,
            final ServiceConnection conn,
            final int flags)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // Resolved by reflection on every call. If the class is absent, a ClassNotFoundException
        // results, and callers use it to fall back to a normal bind.
        Class<?> multipleProfileHelperClass =
                Class.forName(MULTIPLE_PROFILE_HELPER_PACKAGE_NAME);
        Method bindServiceOfProfileMethod = multipleProfileHelperClass.getMethod(
                "bindServiceOfProfile",
                Context.class, Intent.class, ServiceConnection.class, int.class,
                int.class);
        Object bindResult = bindServiceOfProfileMethod.invoke(
                multipleProfileHelperClass,
                context,
                intent,
                conn,
                flags,
                mForegroundProfileId);
        // A null or non-Boolean result counts as a failed bind.
        if (bindResult instanceof Boolean) {
            return ((Boolean) bindResult).booleanValue();
        }
        return false;
    }

    /**
     * Performs a check to ensure the foreground user profile has not changed.
     */
    protected void checkForegroundUserHasNotChanged() {
        // If a foreground profile was known at creation and the foreground
        // user has changed since, fail.
        if (mForegroundProfileId != CANNOT_CONNECT_AS_FOREGROUND_PROFILE
                && getForegroundProfileId() != mForegroundProfileId) {
            // If we reach here, the device is trying to re-connect with the wrong profile.
            throw new RuntimeException("SDK attempted to reconnect with a different profile");
        }
    }

    /**
     * Fetches the ID of the current user in the foreground from
     * {@code com.amazon.android.os.MultipleProfileHelper}.
     *
     * @throws IllegalStateException if the ID cannot be fetched
     */
    private static int getForegroundProfileId() {
        // Every failure, including reflection errors, is rethrown as IllegalStateException, so
        // callers catch a single type.
        try {
            Class<?> multipleProfileHelperClass =
                    Class.forName(MULTIPLE_PROFILE_HELPER_PACKAGE_NAME);
            Method getForegroundProfileIdMethod = multipleProfileHelperClass
                    .getMethod("getForegroundProfileId");
            Object profileId = getForegroundProfileIdMethod.invoke(multipleProfileHelperClass);
            if (profileId instanceof Integer) {
                return ((Integer) profileId).intValue();
            }
            throw new IllegalStateException("Could not fetch foreground profile ID");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
