package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Plays back no ads. Instead, it waits for the ad plan to be retrieved, or skips ahead once the user
 * launched playback, and then triggers {@link AdEnabledPlayerTriggers#AD_PLAN_READY}.
 */
@Deprecated
public class WaitingForAdsState extends AdEnabledPlaybackState implements UserLaunchedPlaybackListener,
                                                                         AsyncAdPlanRetriever.AsyncAdPlanRetrieverListener {

    private static final String AD_PLAN_METRIC_NAME = "AdPlanRetrieval";
    private static final String NON_SKIPPED_METRIC_NAME = "NonSkipped";
    private static final String SKIPPED_METRIC_NAME = "Skipped";

    private final String mOfferType;
    private final AdsConfig mAdsConfig;
    private final Object mAdPlanLock = new Object();

    /**
     * Set on the first retrieval callback, under mAdPlanLock. Later callbacks still refresh the
     * plan but never push AD_PLAN_READY again.
     */
    private boolean mAlreadyNotified = false;

    /**
     * Package-private so the config can be supplied directly; the public constructor uses the
     * AdsConfig singleton.
     */
    WaitingForAdsState(final PlayerStateType type,
                       final AdPlaybackStateMachineContext context,
                       final String offerType,
                       final AdsConfig adsConfig) {
        super(type, context);
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    public WaitingForAdsState(final @Nonnull PlayerStateType type,
                              final @Nonnull AdPlaybackStateMachineContext context,
                              final @Nonnull String offerType) {
        this(type, context, offerType, AdsConfig.getInstance());
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // The listener is registered before the immediate check. The check handles a launch that
        // happened before entry, and the listener catches one that arrives while this state is
        // active.
        getContext().setUserLaunchedPlaybackEventListener(this);
        skipAdsIfNecessary();
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Stops launch events from reaching skipAdsIfNecessary once this state has been left.
        getContext().removeUserLaunchedPlaybackEventListener();
    }

    /**
     * Conditionally skip ads if ad retrieval is still ongoing and the user launched playback
     */
    void skipAdsIfNecessary() {
        // If the config allows skipping ads that are not ready and the user already launched playback, trigger the state change
        if (mAdsConfig.shouldSkipAdIfNotReady(mOfferType) && getContext().hasUserLaunchedPlayback()) {
            getContext().getPrimaryEventReporter().reportMetric("AdEvent", "AdPlanSkipped", null, null, null);
            // Counted per offer type. For example, parts ("Metric", offerType, "Skipped") go under
            // "AdPlanRetrieval", alongside the "NonSkipped" count reported in
            // notifyRetrievalComplete.
            final ImmutableList<String> metricParts = ImmutableList.of("Metric", mOfferType, SKIPPED_METRIC_NAME);
            Profiler.reportCounterMetric(new SimpleCounterMetric(AD_PLAN_METRIC_NAME, metricParts));
            DLog.logf("AdPlan retrieval not yet complete. Skipping ads playback for now.");
            doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
        }
    }

    @Override
    public void notifyRetrievalComplete(final @Nonnull AdPlan adPlan) {
        Preconditions.checkNotNull(adPlan, "adPlan");
        // Serializes retrieval callbacks so the check-and-set of mAlreadyNotified happens once.
        synchronized (mAdPlanLock) {

            // The context plan is replaced only when the delivered plan differs. Redelivery of an
            // equal plan leaves it untouched.
            if (!getContext().getPlan().equals(adPlan)) {
                getContext().updatePlan(adPlan);
            }

            if (!mAlreadyNotified) {
                mAlreadyNotified = true;
                // Since, we perform the trigger pushing only on the first time, we guarantee that unnecessary
                // state transitions wont be performed.
                final ImmutableList<String> metricParts = ImmutableList.of("Metric", mOfferType, NON_SKIPPED_METRIC_NAME);
                Profiler.reportCounterMetric(new SimpleCounterMetric(AD_PLAN_METRIC_NAME, metricParts));
                DLog.logf("AdPlan retrieval complete.");
                doTrigger(AdEnabledPlayerTriggers.AD_PLAN_READY);
            }
        }
    }

    /**
     * Called when user triggers playback so that we can stop playing ads if we're still trying to load ad plan.
     */
    @Override
    public void userLaunchedPlayback() {
        skipAdsIfNecessary();
    }
}
