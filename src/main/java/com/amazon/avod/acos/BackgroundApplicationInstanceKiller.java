/*
 * Ends the process when the OS user it runs as differs from the device's current foreground user,
 * comparing ActivityManager.getCurrentUser with UserHandle.myUserId, both reached by reflection. A
 * failed lookup never ends the process: security failures log a permission hint, checked
 * reflection failures are logged, and unchecked exceptions propagate to the caller.
 */
package com.amazon.avod.acos;

import com.amazon.avod.util.DLog;

import java.lang.reflect.Method;

import javax.annotation.Nonnull;

/**
 * Kills this application instance when it is running as a user other than the current user.
 */
public final class BackgroundApplicationInstanceKiller {
    private BackgroundApplicationInstanceKiller() {
    }

    public static void killApplicationIfBackgroundUser() {
        try {
            final Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
            final Method getCurrentUserMethod = activityManagerClass.getDeclaredMethod("getCurrentUser");
            // Both methods are static, so invoke takes a null receiver and the boxed Integer
            // result is unboxed.
            final int currentUserId = (Integer) getCurrentUserMethod.invoke(null);

            final Class<?> uerHandleClass = Class.forName("android.os.UserHandle");
            final Method myUserIdMethod = uerHandleClass.getDeclaredMethod("myUserId");
            final int myUserId = (Integer) myUserIdMethod.invoke(null);

            // For example, a process running as user 10 while user 0 is in the foreground exits
            // with status 0.
            if (myUserId != currentUserId) {
                DLog.logf("This application instance is running as user ID %d, and %d is the current user ID. This instance is being killed.",
                        myUserId, currentUserId);
                System.exit(0);
            }
        } catch (final SecurityException securityException) {
            // This clause must stay above the RuntimeException clause, because SecurityException
            // is itself a RuntimeException and would otherwise be rethrown.
            handleSecurityException(securityException);
        } catch (final RuntimeException runtimeException) {
            throw runtimeException;
        } catch (final Exception exception) {
            // Exception occurred calling reflection, check the cause link.
            final Throwable cause = exception.getCause();
            // An InvocationTargetException carries what the invoked method threw as its cause. A
            // missing class or method without such a cause goes to the log branch.
            if (cause instanceof SecurityException) {
                handleSecurityException((SecurityException) cause);
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                DLog.exceptionf(exception, "Could not call getCurrentUser or myUserId, will not exit.");
            }
        }
    }

    /**
     * Only logs a developer hint about the needed permissions, and the process keeps running.
     */
    private static void handleSecurityException(@Nonnull final SecurityException securityException) {
        DLog.devf("Could not call ActivityManager#getCurrentUser or UserHandle#myUserId. "
                + "If this is a platform that utilizes multiple users, system permissions INTERACT_ACROSS_USERS and MANAGE_USERS must " + "be added to the manifest.");
    }
}
