package com.amazon.avod.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * Singleton that is used for starting Android services on a single background executor.
 */
public class ServiceLauncher {
    /**
     * @return the instance of this singleton class
     */
    public static ServiceLauncher getInstance() {
        // The holder class is initialized on first access, so the shared instance is created
        // lazily.
        return SingletonHolder.sInstance;
    }

    /**
     * This replaces the shared instance. Callers that kept the previous one still use its
     * executor.
     */
    public static void resetInstance() {
        SingletonHolder.sInstance = new ServiceLauncher();
    }

    /**
     * A single worker thread runs start requests one at a time, in the order they were submitted.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private ServiceLauncher() {
    }

    /**
     * Starts a service intended to run in the foreground.
     */
    public void startForegroundService(@Nonnull final Context context, @Nonnull final Intent intent) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(intent, "intent");

        // This returns before the service is started. Exceptions from the starter are raised on
        // the executor thread, not to the caller.
        mExecutor.execute(new StartForegroundServiceRunnable(context, intent));
    }

    /**
     * Starts a background service from a foreground context.
     *
     * <p>Throws an {@link IllegalStateException} if the application is not in the foreground.</p>
     */
    public void startBackgroundServiceFromForeground(@Nonnull final Context context, @Nonnull final Intent intent) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(intent, "intent");
        // Foreground state is checked on the caller's thread when the request is submitted, not
        // when it runs. The IllegalStateException therefore reaches the caller.
        checkAppInForeground();

        mExecutor.execute(new StartBackgroundServiceFromForegroundRunnable(context, intent));
    }

    /**
     * Factory method for {@link ServiceStarter} based on API version
     * @param context Context to use to start the service
     * @return The appropriate {@link ServiceStarter}
     */
    private ServiceStarter newServiceStarter(@Nonnull final Context context) {
        // API 26 and higher get Api26ServiceStarter; older versions call startService directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Api26ServiceStarter(context);
        } else {
            return new ServiceStarter(context);
        }
    }

    private void checkAppInForeground() {
        final boolean appIsVisible = ApplicationVisibilityTracker.getInstance()
                .getApplicationVisibility().isAppInForeground();

        Preconditions.checkState(appIsVisible, "Background services can only be started while the application is in the foreground.");
    }

    private class StartForegroundServiceRunnable implements Runnable {
        private final Context mContext;
        private final Intent mIntent;

        StartForegroundServiceRunnable(@Nonnull final Context context, @Nonnull final Intent intent) {
            this.mContext = Preconditions.checkNotNull(context, "context");
            this.mIntent = Preconditions.checkNotNull(intent, "intent");
        }

        @Override
        public void run() {
            // A new starter is made for each request from the context it was given.
            newServiceStarter(mContext).startForegroundService(mIntent);
        }
    }

    private class StartBackgroundServiceFromForegroundRunnable implements Runnable {
        private final Context mContext;
        private final Intent mIntent;

        StartBackgroundServiceFromForegroundRunnable(@Nonnull final Context context, @Nonnull final Intent intent) {
            this.mContext = Preconditions.checkNotNull(context, "context");
            this.mIntent = Preconditions.checkNotNull(intent, "intent");
        }

        @Override
        public void run() {
            newServiceStarter(mContext).startBackgroundServiceFromForeground(mIntent);
        }
    }

    private static class SingletonHolder {
        /**
         * Volatile so that an instance swapped in by resetInstance is seen by every thread.
         */
        private static volatile ServiceLauncher sInstance = new ServiceLauncher();
    }
}
