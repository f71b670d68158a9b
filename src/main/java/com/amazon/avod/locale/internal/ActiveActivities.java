package com.amazon.avod.locale.internal;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;

import com.amazon.avod.locale.Localization;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks the active activities and works with the {@link ContextLocaleHelper} to enforce
 * the current application locale on them and on the JVM default locale.
 */
public class ActiveActivities implements Application.ActivityLifecycleCallbacks {
    /**
     * The Fragment which will maintain the current application locale
     */
    private static final String LOCALE_HANDLER_FRAGMENT_TAG = ActivityConfigurationHandlerFragment.class.getSimpleName();


    /*
     * Lifecycle methods
     */

    @Override
    public void onActivityCreated(@Nonnull Activity activity, @Nullable Bundle savedInstanceState) {
        // The tracked set doubles as the lock. mLastResumedActivity is changed under the same
        // lock.
        synchronized (mActiveActivities) {
            mActiveActivities.add(activity);
            // The fragment is attached first so the activity can re-apply the locale on later
            // configuration changes, then the context locale is set.
            this.attachLocaleTrackingFragment(activity);
            ContextLocaleHelper.updateContextLocale(activity, mLocalization.getCurrentApplicationLocale());

            // Keeps the JVM default in step with the application locale, so Locale.getDefault()
            // users format the same way as resources.
            final Locale currentJavaLocale = Locale.getDefault();
            if (!mLocalization.getCurrentApplicationLocale().equals(currentJavaLocale)) {
                Locale.setDefault(mLocalization.getCurrentApplicationLocale());
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Re-applied on every start and resume, so a default changed elsewhere in the meantime is
        // put back before the activity is shown.
        final Locale currentJavaLocale = Locale.getDefault();
        if (!mLocalization.getCurrentApplicationLocale().equals(currentJavaLocale)) {
            Locale.setDefault(mLocalization.getCurrentApplicationLocale());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (mActiveActivities) {
            mLastResumedActivity = activity;
        }

        final Locale currentJavaLocale = Locale.getDefault();
        if (!mLocalization.getCurrentApplicationLocale().equals(currentJavaLocale)) {
            Locale.setDefault(mLocalization.getCurrentApplicationLocale());
        }
    }

    @Override public void onActivityPaused(Activity activity) { }

    @Override public void onActivityStopped(Activity activity) { }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(@Nonnull Activity activity) {
        // Synchronizing as we need to update both of these fields together
        synchronized (mActiveActivities) {
            // Only cleared when the destroyed activity is the one last resumed. A newer resumed
            // activity is kept.
            if (Objects.equal(mLastResumedActivity, activity)) {
                mLastResumedActivity = null;
            }

            // Removal is explicit here. The weak keys also drop activities that are garbage
            // collected without this callback.
            mActiveActivities.remove(activity);
        }
    }

    /*
     * Internal objects
     */

    private final Localization mLocalization = Localization.getInstance();
    private final Set<Activity> mActiveActivities;

    /**
     * The last activity from onActivityResumed.  If {@link #onActivityDestroyed(android.app.Activity)}
     * is called on the last activity, this will be set to null.
     */
    private Activity mLastResumedActivity;

    /*
     * Singleton handling
     */

    public static ActiveActivities getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final ActiveActivities INSTANCE = new ActiveActivities();
    }

    /**
     * Private constructor as this is a singleton
     */
    private ActiveActivities() {
        // Backed by a WeakHashMap, so this set does not keep activities reachable.
        mActiveActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    /**
     * Returns an immutable Set of the current active components.
     */
    @Nonnull
    public ImmutableSet<Activity> getActiveActivities() {
        // Main thread only. The copy is a snapshot and does not reflect later lifecycle callbacks.
        Preconditions2.checkMainThread();

        synchronized (mActiveActivities) {
            // Just return a copy of the list because we don't know how the caller would change the returned list.
            return ImmutableSet.copyOf(mActiveActivities);
        }
    }

    /**
     * @return the most recently resumed activity or null.
     */
    @Nullable
    public Activity getLastResumedActivity() {
        return mLastResumedActivity;
    }

    private void attachLocaleTrackingFragment(@Nonnull final Activity activity) {
        // A recreated activity can already hold the fragment under this tag. Looking it up first
        // prevents a second handler from being added.
        final Fragment localeHandlerFragment = activity.getFragmentManager().findFragmentByTag(LOCALE_HANDLER_FRAGMENT_TAG);
        if (localeHandlerFragment == null) {
            // commit() is asynchronous, so the fragment is not attached until the fragment manager
            // runs the transaction.
            activity.getFragmentManager()
                .beginTransaction()
                .add(new ActivityConfigurationHandlerFragment(), LOCALE_HANDLER_FRAGMENT_TAG)
                .commit();
        } else {
            // Any other fragment class under this tag throws IllegalStateException.
            Preconditions.checkState(localeHandlerFragment instanceof ActivityConfigurationHandlerFragment,
                    "Unrecognized fragment using tag %s: %s", LOCALE_HANDLER_FRAGMENT_TAG, localeHandlerFragment.getClass().getName());
        }
    }

    /**
     * This Fragment's job is to listen for external language changes and re-apply the current application
     * locale to its activity.
     */
    public static class ActivityConfigurationHandlerFragment extends Fragment {
        private final Localization mLocalization = Localization.getInstance();

        @Override
        public void onConfigurationChanged(final Configuration newConfiguration) {
            super.onConfigurationChanged(newConfiguration);

            // Any locale in the new configuration other than the application locale is overwritten
            // with the application locale, so external language changes do not take effect in this
            // activity.
            final Locale oldLocale = mLocalization.getCurrentApplicationLocale();
            if (!newConfiguration.locale.equals(oldLocale)) {
                ContextLocaleHelper.updateContextLocale(getActivity(), oldLocale);
            }
        }
    }
}
