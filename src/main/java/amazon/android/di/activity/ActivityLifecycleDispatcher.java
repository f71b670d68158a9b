/*
 * Fans out each activity lifecycle callback it receives to every registered listener, so one
 * dispatcher can stand in as a single listener for many. Listeners live in a copy-on-write set, so
 * register and unregister may run on other threads while a dispatch is in progress. Each dispatch
 * loop walks a snapshot taken when the loop starts, so a listener added or removed mid-dispatch is
 * affected only from the next callback on. Listeners are called in the order they were first
 * registered.
 */
package amazon.android.di.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class that maintains simple and thread safe register/deregister methods to add new and remove
 * Activity Lifecycle Listeners, and additionally implements <code>ActivityLifecycleListener</code>
 * for dispatched events.
 */
@SuppressWarnings("unused")
public class ActivityLifecycleDispatcher implements  ActivityLifecycleListener {

    /**
     * A concrete set with thread safe add/remove iteration capabilities.
     */
    @Nonnull
    private final  Collection<ActivityLifecycleListener> mListeners;

    /**
     * Constructs a fresh dispatcher.
     */
    public  ActivityLifecycleDispatcher() {
        // CopyOnWriteArraySet copies its backing array on every add or remove. That cost suits a
        // set that changes rarely but is iterated on every callback. It also keeps insertion
        // order, which fixes the call order of listeners.
        mListeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Adds a listener to the current set of targets.
     *
     * @param listener - new listener; cannot be null.
     */
    public void register(@Nonnull final  ActivityLifecycleListener listener) {
        // checkNotNull throws NullPointerException on null before the set is touched. Registering
        // a listener already present (by equals) leaves the set unchanged, so that listener is
        // still called once per event.
        mListeners.add(Preconditions.checkNotNull(listener));
    }

    /**
     * Removes a listener from the current set of targets.
     *
     * @param listener - the listener to remove; cannot be null.
     */
    public void unregister(@Nonnull final  ActivityLifecycleListener listener) {
        // Removing a listener that is not registered leaves the set unchanged and does not throw.
        mListeners.remove(Preconditions.checkNotNull(listener));
    }

    @Override
    public void onCreate(@Nonnull final  Activity activity,
                         @Nullable final  Bundle savedInstanceState) {

        // The for-each iterator is a snapshot and never throws ConcurrentModificationException, so
        // a listener may unregister itself here. If a listener throws, the exception propagates
        // and the listeners after it miss this event.
        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onStart(@Nonnull final  Activity activity) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onStart(activity);
        }
    }

    @Override
    public void onRestoreInstanceState(@Nonnull final  Activity activity,
                                       @Nullable final  Bundle savedInstanceState) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onRestoreInstanceState(activity, savedInstanceState);
        }
    }

    @Override
    public void onPostCreate(@Nonnull final  Activity activity,
                             @Nullable final  Bundle savedInstanceState) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onPostCreate(activity, savedInstanceState);
        }
    }

    @Override
    public void onRestart(@Nonnull final  Activity activity) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onRestart(activity);
        }
    }

    @Override
    public void onNewIntent(@Nonnull final  Activity activity,
                            @Nullable final  Intent newIntent) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onNewIntent(activity, newIntent);
        }
    }

    /**
     * Both result codes and the possibly-null data intent are passed to each listener unchanged.
     */
    @Override
    public void onActivityResult(@Nonnull final  Activity activity, final  int requestCode,
                                 final  int resultCode, @Nullable final  Intent activityResultData) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, activityResultData);
        }
    }

    @Override
    public void onResume(@Nonnull final  Activity activity) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onResume(activity);
        }
    }

    @Override
    public void onPause(@Nonnull final  Activity activity) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onPause(activity);
        }
    }

    @Override
    public void onSaveInstanceState(@Nonnull final  Activity activity,
                                    @Nullable final  Bundle outState) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onSaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onStop(@Nonnull final  Activity activity) {

        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onStop(activity);
        }
    }

    @Override
    public void onDestroy(@Nonnull final  Activity activity) {

        // With no listeners registered, this and every other callback does nothing.
        for (final  ActivityLifecycleListener listener : mListeners) {
            listener.onDestroy(activity);
        }
    }
}
