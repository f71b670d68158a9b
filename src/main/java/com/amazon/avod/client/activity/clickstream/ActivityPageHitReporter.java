package com.amazon.avod.client.activity.clickstream;

import amazon.android.di.activity.BaseActivityLifecycleListener;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.clickstream.Clickstream;
import com.amazon.avod.clickstream.HitType;
import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.page.PageInfo;
import com.amazon.avod.clickstream.ui.ClickstreamDataUIBuilder;
import com.amazon.avod.config.endpointexperiment.EndPointExperimentManager;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports page hits on entry into the foreground. A page hit should be reported once and only once
 * per interrupted, user-initiated activity which:
 * <ul>
 *  <li>creates a new activity instance (onCreate)
 *  <li>is back-nav'd into after returning from another activity (onRestart)
 *  <li>returns from another activity and has its intent updated (onResult <i>and</i> onNewIntent)
 *  <li>returns from another foreground user-initiated operation (onResume)
 * </ul>
 * Note that there may be multiple subsequent calls to {@code onResume} without a valid page
 * transition. For example, when a user goes from the first 'tile details' to the second (by
 * pressing {@code B} for example).
 *
 * On {@code onPause}, the page hit reporter will signal that the next {@code onResume} should
 * be treated as a new page transition. While this means that it's possible that two page hits
 * could be reported by a single activity if the user exits to the home screen/lock screen to
 * either view another activity or another task, this use case is acceptable for now.
 */
public class ActivityPageHitReporter extends BaseActivityLifecycleListener {
    /**
     * Gate for transition. Any entry callback sets it, and only onPause clears it.
     */
    private boolean mIsInForeground = false;
    
    private PageInfo mPageInfo = null;
    private final PageInfo mDefaultPageInfo;
    
    /**
     * Create a new, stateless tracker which is configured for multiple page transitions.
     * @param defaultPageInfo defines the page information reported when no transition has occurred. Can be overridden by {@link #transition}.
     */
    public ActivityPageHitReporter(@Nonnull final PageInfo defaultPageInfo) {
        // Rejecting null here lets getPageInfo always return a non-null value.
        mDefaultPageInfo = Preconditions.checkNotNull(defaultPageInfo);
    }
    
    @Override
    public void onCreate(@Nonnull final Activity activity, @Nullable final Bundle savedInstanceState) {
        mIsInForeground = true;
    }
    
    @Override
    public void onRestart(@Nonnull final Activity activity) {
        // The user navigates to an activity after coming back from elsewhere in the app OR another application
        mIsInForeground = true;
    }
    
    @Override
    public void onNewIntent(@Nonnull final Activity activity, @Nullable final Intent intent) {
        // Transition to this screen via an external intent
        mIsInForeground = true;
    }
    
    @Override
    public void onActivityResult(@Nonnull final Activity activity, final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Returning to the page after another interaction
        mIsInForeground = true;
    }
    
    @Override
    public void onResume(@Nonnull final Activity activity) {
        // Navigating back to the activity or performing some other foreground operation from within it
        mIsInForeground = true;
    }
    
    @Override
    public void onPause(final Activity activity) {
        // Leaving the activity
        mIsInForeground = false;
    }
    
    /**
     * Hit a transition. Reports a page hit if the transition is allowed in the current state.
     * @param refData intended RefData to use for the invocation
     * @param targetPage the intended page of the invocation
     */
    public void transition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPage) {
        Preconditions.checkNotNull(refData, "refData");
        Preconditions.checkNotNull(targetPage, "targetPage");
        
        // A transition while in the background is dropped, with only a dev log. The page hit is
        // not reported and mPageInfo is unchanged.
        if (!shouldTransition(refData, targetPage)) {
            return;
        }
        
        reportTransition(refData, targetPage);
        // Set only after reporting. If reportTransition throws, getPageInfo keeps the previous
        // page.
        mPageInfo = targetPage;
    }
    
    /**
     * @return Whether the invocation represents a valid page-transition.
     * This method can be overridden to customize its behaviour.
     *
     * The current rules are to invoke the transition if the user is currently in the foreground.
     *
     * @param refData refData used to invoke this page transition
     * @param targetPage target page to be invoked
     */
    protected boolean shouldTransition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPage) {
        // The foreground flag is the only check. Several transitions while in the foreground each
        // report a hit.
        if (!mIsInForeground) {
            DLog.devf("Attempting to transition to [%s] via [%s] while in background. Ignoring.", targetPage, refData);
            return false;
        }
        
        return true;
    }

    /**
     * Reports the page transition via the Clickstream API. Can be overridden to customize behaviour
     *
     * @param refData to report
     * @param targetPage to report
     */
    protected void reportTransition(@Nonnull final RefData refData, @Nonnull final PageInfo targetPage) {
        final ClickstreamDataUIBuilder bld = Clickstream.newEvent()
                .withHitType(HitType.PAGE_HIT)
                .withRefData(refData)
                .withPageInfo(targetPage);
        
        // The experiment label is "T1" when the edge cache endpoint is in use, and "C" otherwise.
        // With "C", the third dimension reads "M2-C-" followed by the endpoint metric type.
        final String experiment = EndPointExperimentManager.getInstance().shouldUseEdgeCacheEndPoint()?"T1":"C";
        final SimpleCounterMetric metric =
                new SimpleCounterMetric("AV_ANDROID_EDGE_CACHE_END_POINT",
                        ImmutableList.of(
                            "Counter",
                            experiment,
                            String.format("M2-%s-%s", experiment, EndPointExperimentManager.getInstance().getEndPointMetricType())));
        Profiler.reportCounterMetric(metric);

        // The counter metric is reported before the page hit, and it is reported for every
        // transition that reaches this method.
        bld.report();
    }

    /**
     * @return The page information currently associated with this screen: the most recent {@link #transition}
     * target, or {@code defaultPageInfo} if none was invoked.
     */
    @Nonnull
    public PageInfo getPageInfo() {
        // Returns the default when there has been no transition since construction.
        return MoreObjects.firstNonNull(mPageInfo, mDefaultPageInfo);
    }
}
