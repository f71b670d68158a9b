/*
 * Keeps a count of started activities and a screen-on flag, both changed under the tracker's lock,
 * and combines them into an ApplicationVisibility on demand. initializeOnAppCreate must run first:
 * it reads the current screen state and registers the activity counter and the screen on/off
 * receiver. Until then the count stays 0 and the device counts as active. Each change snapshots
 * the visibility before updating, compares it with the visibility after, and posts the pair to
 * every listener on the main thread after that listener's own delay.
 */
package com.amazon.avod.util;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Tracks whether the app is in the foreground (one of its activities is started) and whether the
 * device is active (its screen is on), and tells listeners when that changes.
 */
public final class ApplicationVisibilityTracker {

    /**
     * Told of each change of the app's visibility, on the main thread.
     */
    public interface ApplicationStateListener {
        /**
         * previousState and currentState always differ, because equal states are filtered out
         * before posting. The pair reflects the moment of the change, not the moment of delivery.
         */
        void onApplicationStateChanged(@Nonnull ApplicationVisibility previousState, @Nonnull ApplicationVisibility currentState);
    }

    /**
     * Created eagerly when the class loads; with the private constructor this is the only
     * instance.
     */
    private static final ApplicationVisibilityTracker INSTANCE = new ApplicationVisibilityTracker();

    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread saw the
     * change.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Each listener with the delay, in milliseconds, after which it hears of a change. */
    private final Map<ApplicationStateListener, Long> mListeners = new ConcurrentHashMap<>();
    /**
     * Started minus stopped activities, guarded by the tracker's lock; any value above 0 means the
     * app is in the foreground.
     */
    private int mStartedActivities;
    /**
     * Stays true until initialization reads the real state, and also when no PowerManager is
     * available.
     */
    private boolean mIsDeviceActive = true;
    private boolean mIsInitialized;

    @Nonnull
    public static ApplicationVisibilityTracker getInstance() {
        return INSTANCE;
    }

    private ApplicationVisibilityTracker() {
    }

    /**
     * Starts tracking; call from Application.onCreate. Later calls do nothing.
     */
    public synchronized void initializeOnAppCreate(@Nonnull final Application application) {
        Preconditions.checkNotNull(application, "application");
        // Without this guard, the callbacks and receiver would be registered twice and each start
        // would be counted twice.
        if (mIsInitialized) {
            return;
        }
        mIsInitialized = true;
        final PowerManager powerManager = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager is treated as an active screen.
        mIsDeviceActive = powerManager == null || powerManager.isInteractive();
        application.registerActivityLifecycleCallbacks(new ActivityCounter());
        final IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Only the two actions in screenFilter arrive here, so anything other than
                // SCREEN_ON means the screen went off.
                final boolean isDeviceActive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                final ApplicationVisibility previous;
                // Reading previous and writing the flag in one synchronized block keeps another
                // update from slipping between them. notifyIfChanged then runs outside the lock,
                // so posting to listeners does not hold it.
                synchronized (ApplicationVisibilityTracker.this) {
                    previous = getApplicationVisibility();
                    mIsDeviceActive = isDeviceActive;
                }
                notifyIfChanged(previous);
            }
        }, screenFilter);
    }

    @Nonnull
    public synchronized ApplicationVisibility getApplicationVisibility() {
        return ApplicationVisibility.fromValues(mStartedActivities > 0, mIsDeviceActive);
    }

    /**
     * @param delayMillis how long after a change the listener hears of it
     */
    public void addListener(@Nonnull final ApplicationStateListener listener, final long delayMillis) {
        // Adding the same listener again replaces its delay rather than creating a second entry.
        mListeners.put(Preconditions.checkNotNull(listener, "listener"), delayMillis);
    }

    public void removeListener(@Nonnull final ApplicationStateListener listener) {
        mListeners.remove(Preconditions.checkNotNull(listener, "listener"));
    }

    private void notifyIfChanged(@Nonnull final ApplicationVisibility previous) {
        final ApplicationVisibility current = getApplicationVisibility();
        // No listener is posted when the update left the visibility as it was, e.g. a second
        // activity starting while one is already started.
        if (previous == current) {
            return;
        }
        for (final Map.Entry<ApplicationStateListener, Long> entry : mListeners.entrySet()) {
            final ApplicationStateListener listener = entry.getKey();
            // previous and current are captured at this point, so a listener removed after the
            // post still receives this one call.
            mMainHandler.postDelayed(() -> listener.onApplicationStateChanged(previous, current), entry.getValue());
        }
    }

    private final class ActivityCounter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(@Nonnull final Activity activity) {
            final ApplicationVisibility previous;
            synchronized (ApplicationVisibilityTracker.this) {
                previous = getApplicationVisibility();
                mStartedActivities++;
            }
            notifyIfChanged(previous);
        }

        @Override
        public void onActivityStopped(@Nonnull final Activity activity) {
            final ApplicationVisibility previous;
            synchronized (ApplicationVisibilityTracker.this) {
                previous = getApplicationVisibility();
                // Clamped at 0, so a stop without a matching counted start cannot make the count
                // negative.
                mStartedActivities = Math.max(0, mStartedActivities - 1);
            }
            notifyIfChanged(previous);
        }

        /**
         * Only start and stop affect visibility; the remaining callbacks do nothing.
         */
        @Override
        public void onActivityCreated(@Nonnull final Activity activity, final Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(@Nonnull final Activity activity) {
        }

        @Override
        public void onActivityPaused(@Nonnull final Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@Nonnull final Activity activity, @Nonnull final Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@Nonnull final Activity activity) {
        }
    }
}
