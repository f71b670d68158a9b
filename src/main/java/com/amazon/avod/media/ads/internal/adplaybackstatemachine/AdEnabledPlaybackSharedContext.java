/*
 * Holds the state shared by the ad playback states. It extends the base state machine context with
 * a presentation event reporter, the playback session context and the ads config, and it keeps the
 * ad plan in the session context rather than in a field. updatePlan stores a new plan in the
 * session and pushes it to every registered AdPlanUpdateListener. A listener added later receives
 * the current plan at once, unless that plan is still EmptyAdPlan.INSTANCE. Several deprecated
 * base methods throw on every call, and the shared executor belongs to the ad transitioner.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.EmptyAdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Ads playback state machine context.
 */
public class AdEnabledPlaybackSharedContext extends AdPlaybackStateMachineContext {

    private final AdsConfig mAdsConfig;
    private final VideoPresentationEventReporter mVideoPresentationEventReporter;
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * Returned by getOfferType when the video options carry no offer type.
     */
    private static final String mDefaultOfferTypeString = "NOT_PROVIDED";
    /**
     * Copy-on-write set: duplicates are rejected, and updatePlan iterates over a snapshot.
     * Listeners can therefore be added or removed during notification without
     * ConcurrentModificationException.
     */
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();

    /**
     * Create a new AdEnabledPlaybackSharedContext object.
     *
     * @param adUriProxy used to retrieve and store ad clips.
     * @param adTransitioner used to reset internal VideoPlayer's before loading ad clips
     * @param primaryPlayer to be used for the primary content
     * @param diagnosticsController to which diagnostics information should be emitted
     * @param videoSpecification the video specification of the content
     * @param videoPresentationEventReporter to be used for playback reporting for primary content in ads flow
     * @param playbackSessionContext holds onto the related playback session objects
     * @param adsConfig holds ads configuration values
     */
    public AdEnabledPlaybackSharedContext(@Nonnull final AdUriProxy adUriProxy,
                                          @Nonnull final AdTransitioner adTransitioner,
                                          @Nonnull final VideoPlayer primaryPlayer,
                                          @Nonnull final DiagnosticsController diagnosticsController,
                                          @Nonnull final VideoSpecification videoSpecification,
                                          @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
                                          @Nonnull final PlaybackSessionContext playbackSessionContext,
                                          @Nonnull final AdsConfig adsConfig) {

        // Each context gets its own new AdBreakBufferContext.
        super(adUriProxy, adTransitioner, primaryPlayer, diagnosticsController, videoSpecification, new AdBreakBufferContext());
        Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        this.mVideoPresentationEventReporter = videoPresentationEventReporter;

        Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        this.mPlaybackSessionContext = playbackSessionContext;

        Preconditions.checkNotNull(adsConfig,  "adsConfig");
        this.mAdsConfig = adsConfig;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public AdPlan getPlan() {
        // Reads through to the session context, so the plan stored there by updatePlan is what
        // callers see.
        return mPlaybackSessionContext.getAdPlan();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public PlaybackSessionContext getPlaybackSessionContext() {
        return mPlaybackSessionContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getOfferType() {
        String offerType = mPlaybackSessionContext.getVideoOptions().getOfferType();
        // For example, a null offer type yields NOT_PROVIDED, which keeps the @Nonnull contract.
        return offerType != null ? offerType : mDefaultOfferTypeString;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public PlaybackEventReporter getPrimaryEventReporter() {
        // Primary-content events go to the reporter owned by the presentation event reporter.
        return mVideoPresentationEventReporter.getPlaybackReporter();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public AdsConfig getAdsConfig() {
        return mAdsConfig;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    @Nonnull
    public VideoPlayerLifecyleEventHandler getPresentationEventListener() {
        // Like the six deprecated methods after it, this fails on every call, so code using this
        // context cannot obtain or change these values through it.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    @Nonnull
    public PlaybackDataSource getPrimaryPresentationPlaybackStatus() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setPrimaryPresentationPlaybackStatus(@Nonnull final PlaybackDataSource playbackStatus) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public boolean hasUserLaunchedPlayback() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void notifyUserLaunchedPlayback() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void setUserLaunchedPlaybackEventListener(final UserLaunchedPlaybackListener userLaunchedPlaybackListener) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void removeUserLaunchedPlaybackEventListener() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ExecutorService getSharedExecutorService() {
        // No executor is owned here; tasks run on the ad transitioner's executor, so its lifetime
        // governs them.
        return getAdTransitioner().getExecutor();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        // add returns false for a listener that is already registered, and then no replay happens.
        if (mAdPlanUpdateListeners.add(listener)) {
            // Compares by identity with the shared empty plan. While the session holds
            // EmptyAdPlan.INSTANCE, the listener is registered silently. Once updatePlan has
            // stored a real plan, the new listener receives it at once on the calling thread.
            if (getPlan() != EmptyAdPlan.INSTANCE) {
                listener.onPlanUpdated(getPlan());
            }
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        // Returns false when the listener was not registered.
        return mAdPlanUpdateListeners.remove(listener);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePlan(@Nonnull AdPlan adPlan) {
        Preconditions.checkNotNull(adPlan, "AdPlan");

        // The plan is stored before notification, so a listener that calls getPlan inside
        // onPlanUpdated sees the new plan.
        mPlaybackSessionContext.setAdPlan(adPlan);

        //update listeners
        for (AdPlanUpdateListener listener : mAdPlanUpdateListeners) {
            // Listeners run synchronously on the caller's thread, and an exception from one stops
            // the remaining listeners from being notified.
            listener.onPlanUpdated(adPlan);
        }
    }
}
