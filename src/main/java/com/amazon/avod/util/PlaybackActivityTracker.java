/*
 * A single process-wide instance follows activity lifecycle callbacks to remember the most
 * recently resumed Activity. attachActivityLifecycleTracker must be called before
 * getCurrentActivity can return anything. Before that call, getCurrentActivity returns absent. The
 * remembered reference is replaced on each resume and cleared when that same Activity is
 * destroyed.
 */
package com.amazon.avod.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

import javax.annotation.Nonnull;

/**
 * Keeps the Activity currently shown (the one last resumed and not yet destroyed), for the parts
 * of playback that need an Activity to build their player against.
 */
public class PlaybackActivityTracker {
    private static final PlaybackActivityTracker INSTANCE = new PlaybackActivityTracker();

    /**
     * Volatile so that a reader on any thread sees the latest reference written by the callbacks.
     * The reference is weak, so the tracker never keeps an Activity from being garbage collected.
     */
    private volatile WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    /**
     * Read and written only inside the synchronized attach method, so the callbacks are registered
     * at most once.
     */
    private boolean mIsAttached = false;

    @Nonnull
    public static PlaybackActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private, so code in this package can create instances apart from the shared one.
     */
    PlaybackActivityTracker() {
    }

    /**
     * Starts following the activities of {@code application}; later calls do nothing.
     */
    public synchronized void attachActivityLifecycleTracker(@Nonnull final Application application) {
        Preconditions.checkNotNull(application, "application");
        if (mIsAttached) {
            return;
        }
        mIsAttached = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@Nonnull final Activity activity) {
                mCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityDestroyed(@Nonnull final Activity activity) {
                // The identity check keeps a newer Activity in place. If A is resumed, then B is
                // resumed, and A is destroyed afterwards, B stays current.
                if (mCurrentActivity.get() == activity) {
                    mCurrentActivity = new WeakReference<>(null);
                }
            }

            @Override
            public void onActivityCreated(@Nonnull final Activity activity, final Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@Nonnull final Activity activity) {
            }

            @Override
            public void onActivityPaused(@Nonnull final Activity activity) {
            }

            @Override
            public void onActivityStopped(@Nonnull final Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@Nonnull final Activity activity, @Nonnull final Bundle outState) {
            }
        });
    }

    /**
     * @return the Activity currently shown, if there is one.
     */
    @Nonnull
    public Optional<Activity> getCurrentActivity() {
        // Absent when nothing has resumed yet, when the current Activity was destroyed, or when it
        // has been collected.
        return Optional.fromNullable(mCurrentActivity.get());
    }
}
