/*
 * Times the load stages of one Android activity with four events: screen change, critical feature,
 * above the fold and page load. Each later event is constructed with references to the earlier
 * ones. EventTracker maps trigger names to events. configureObservers binds the lifecycle names
 * and adds observers that mark the Profiler and then trigger internal ordering names. Those names
 * feed the next event in the order screen change, critical feature, above the fold, page load. The
 * lifecycle methods onResume, onPause, the spinner callbacks and reset drive the triggers and keep
 * the shared flags that decide which names fire.
 */
package com.amazon.avod.perf;

import android.app.Activity;
import android.os.Build;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Event;
import com.amazon.avod.util.Event.EventObserver;
import com.amazon.avod.util.EventTracker;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class ActivityLoadtimeTracker {
    /**
     * FIRE_SC and ON_SPINNER_DISMISSED are triggered from lifecycle calls. The three
     * InternalOrdering names are triggered only from this class's own observers, to chain one
     * event to the next.
     */
    private static final String FIRE_SC = "Fire-ScreenChange";
    private static final String ON_SPINNER_DISMISSED = "OnSpinnerDismissed";
    private static final String AFTER_CF = "InternalOrdering-AfterCF";
    private static final String AFTER_ATF = "InternalOrdering-AfterATF";
    private static final String AFTER_SC = "InternalOrdering-AfterSC";

    private final EventTracker mEventTracker;
    private final Activity mActivity;
    private final Event mPageLoad;
    private final Event mAboveTheFold;
    private final Event mCriticalFeature;
    private final Event mScreenChange;
    private final String mActivityName;
    /**
     * Set by the screen change observer and cleared in onPause. reset reads it to decide whether
     * to refire the screen change.
     */
    private boolean mHasSCCompleted = false;
    /**
     * While true, onResume does not trigger ON_SPINNER_DISMISSED; only onLoadingSpinnerDismissed
     * will.
     */
    private boolean mIsLoadingSpinnerShowing = false;
    private boolean mHasATFCompleted = false;

    public ActivityLoadtimeTracker(@Nonnull final Activity activity) {
        mEventTracker = new EventTracker();
        mActivity = Preconditions.checkNotNull(activity, "activity");
        // Prefixes every event name and log line, so an activity class named X produces events
        // such as "X-PageLoad".
        mActivityName = activity.getClass().getSimpleName();

        mPageLoad = new Event(mActivityName + "-PageLoad");
        mAboveTheFold = new Event(mActivityName + "-AboveTheFold", mPageLoad);
        mCriticalFeature = new Event(mActivityName + "-CriticalFeature", mAboveTheFold, mPageLoad);
        mScreenChange = new Event(mActivityName + "-ScreenChange", mAboveTheFold, mPageLoad,
                mCriticalFeature);
    }

    /**
     * Must run before the lifecycle triggers, or the names they fire have no bound events. The
     * given extra is attached to every Profiler marker these observers emit.
     */
    public void configureObservers(@Nonnull final Extra extra) {
        mEventTracker.bind(FIRE_SC, mScreenChange);
        mEventTracker.bind(ON_SPINNER_DISMISSED, mCriticalFeature);
        mEventTracker.bind(AFTER_SC, mCriticalFeature);
        bindToATF(AFTER_CF);
        bindToPL(AFTER_ATF);

        mScreenChange.addObserver(new EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.SC_OBSERVER, extra);
                mHasSCCompleted = true;
                // Feeds the critical feature event, which is bound to AFTER_SC as well as
                // ON_SPINNER_DISMISSED.
                ActivityLoadtimeTracker.this.trigger(AFTER_SC);
            }
        });
        mCriticalFeature.addObserver(new EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.CF_OBSERVER, extra);
                ActivityLoadtimeTracker.this.trigger(AFTER_CF);
            }
        });
        mAboveTheFold.addObserver(new EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.ATF_OBSERVER, extra);
                mHasATFCompleted = true;
                ActivityLoadtimeTracker.this.trigger(AFTER_ATF);
                // Runs after the page load chain has been triggered, so the platform is told the
                // activity is drawn only once above-the-fold content completes.
                reportFullyDrawn();
            }
        });
        mPageLoad.addObserver(new EventObserver() {
            @Override
            public void onEvent() {
                Profiler.trigger(ActivityMarkers.PL_OBSERVER, extra);
            }
        });
    }

    public void addObserverToSC(final EventObserver observer) {
        mScreenChange.addObserver(observer);
    }

    public void addObserverToATF(@Nonnull final EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mAboveTheFold.addObserver(observer);
    }

    public void removeObserverFromATF(@Nonnull final EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mAboveTheFold.removeObserver(observer);
    }

    public void addObserverToCF(@Nonnull final EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mCriticalFeature.addObserver(observer);
    }

    public void removeObserverFromCF(@Nonnull final EventObserver observer) {
        Preconditions.checkNotNull(observer, "observer");
        mCriticalFeature.removeObserver(observer);
    }

    public void addObserverToPL(final EventObserver observer) {
        mPageLoad.addObserver(observer);
    }

    public void bindToATF(final String eventName) {
        DLog.logf("%s Binding %s", mActivityName, eventName);
        mEventTracker.bind(eventName, mAboveTheFold);
    }

    /**
     * Each name is bound in turn through the single-name overload, so each one is logged.
     */
    public void bindToATF(final String... eventNames) {
        for (final String eventName : eventNames) {
            bindToATF(eventName);
        }
    }

    public void bindToATF(final Iterable<String> eventNames) {
        for (final String eventName : eventNames) {
            bindToATF(eventName);
        }
    }

    public void bindToPL(final String eventName) {
        mEventTracker.bind(eventName, mPageLoad);
    }

    public void bindToPL(final String... eventNames) {
        for (final String eventName : eventNames) {
            bindToPL(eventName);
        }
    }

    public void trigger(final String eventName) {
        DLog.logf("%s Triggering %s", mActivityName, eventName);
        mEventTracker.trigger(eventName);
    }

    public boolean hasATFCompleted() {
        return mHasATFCompleted;
    }

    /**
     * When no spinner is showing, nothing is pending, so the spinner-dismissed name is fired right
     * away to let the critical feature proceed.
     */
    public void onResume() {
        trigger(FIRE_SC);
        if (!mIsLoadingSpinnerShowing) {
            trigger(ON_SPINNER_DISMISSED);
        }
    }

    /**
     * Clearing the flag stops a later reset from refiring the screen change until the next resume
     * completes one.
     */
    public void onPause() {
        mHasSCCompleted = false;
    }

    public void onLoadingSpinnerShown() {
        mIsLoadingSpinnerShowing = true;
    }

    public void onLoadingSpinnerDismissed() {
        mIsLoadingSpinnerShowing = false;
        trigger(ON_SPINNER_DISMISSED);
    }

    /**
     * After the tracker is cleared, the screen change is refired if it already completed since the
     * last resume, so the new cycle need not wait for another onResume.
     */
    public void reset() {
        DLog.devf("%s Resetting", mActivityName);
        mEventTracker.reset();
        if (mHasSCCompleted) {
            trigger(FIRE_SC);
        }
        mHasATFCompleted = false;
    }

    private void reportFullyDrawn() {
        // Only called on versions newer than KitKat. A SecurityException is caught and logged so
        // it does not escape the above-the-fold observer. The log uses this tracker's class name,
        // not the activity's.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            try {
                mActivity.reportFullyDrawn();
            } catch (final SecurityException ex) {
                DLog.errorf("%s Exception %s caught while calling Activity#reportFullyDrawn",
                        this.getClass().getSimpleName(),
                        ex.getMessage());
            }
        }
    }
}
