/*
 * Presents primary content together with ads by wrapping a primary VideoPresentation, an
 * ad-enabled player and a playback manager. Lifecycle, listener, rendering, ad plan and skip calls
 * go to the playback manager. Reporter, specification and diagnostics come from the primary
 * presentation. getPlayer hands out the ad player rather than the primary one. The timeline
 * monitor is used only in terminate, and prepareAsync does nothing beyond initializing the
 * manager.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Video presentation implementation which is capable of presenting the primary video and dynamic
 * ad plan simultaneously
 */
@Deprecated
public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {
    /**
     * Source of the reporter, specification and diagnostics, and of the player whose timeline
     * monitoring is stopped on release.
     */
    private final VideoPresentation mPrimaryPresentation;
    private final String mOfferType;
    private final AdEnabledVideoPlayer mAdPlayer;
    private final AdEnabledPlaybackManager mPlaybackManager;
    /**
     * Used only in terminate, where it either stops monitoring the primary player or is shut down
     * as a whole.
     */
    private final TimelineMonitor mTimelineMonitor;


    /**
     * Create a video presentation instance which facilitates ad playback.
     *
     * @param primaryPresentation the primary content presentation
     * @param adPlayer The special player capable of displaying multiple videos.
     * @param playbackManager that receives playback resource changes from the AdEnabledVideoPlayer
     * @param offerType the offer type of the content
     * @param timelineMonitor {@link TimelineMonitor} for async ad transition
     */
    public MultiPlayerVideoPresentation(@Nonnull final VideoPresentation primaryPresentation,
                                        @Nonnull final AdEnabledVideoPlayer adPlayer,
                                        @Nonnull final AdEnabledPlaybackManager playbackManager,
                                        @Nonnull final String offerType,
                                        @Nonnull final TimelineMonitor timelineMonitor) {
        this.mPrimaryPresentation = Preconditions.checkNotNull(primaryPresentation, "primaryPresentation");
        this.mPlaybackManager = Preconditions.checkNotNull(playbackManager, "manager");
        this.mAdPlayer = Preconditions.checkNotNull(adPlayer, "adPlayer");
        this.mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        this.mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
    }

    @Override
    public void prepareAsync() throws MediaException {
        mPlaybackManager.initialize();
    }

    @Override
    public void terminate(final boolean released) {
        // The manager is shut down with the same released flag before the timeline monitor is
        // touched.
        mPlaybackManager.shutdown(released);

        // When released, only monitoring of the primary presentation's player is stopped;
        // otherwise the monitor itself is shut down.
        if (released) {
            mTimelineMonitor.stopMonitoring(mPrimaryPresentation.getPlayer());
        } else {
            mTimelineMonitor.shutdown();
        }
    }

    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        // The manager receives this presentation, not the primary one, together with the listener.
        mPlaybackManager.setPresentationEventListener(this, listener);
    }

    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        // Callers control the ad-enabled player, not the primary presentation's player.
        return mAdPlayer;
    }

    @Nullable
    @Override
    public PlaybackEventReporter getReporter() {
        return mPrimaryPresentation.getReporter();
    }

    @Override
    @Nonnull
    public VideoSpecification getSpecification() {
        return mPrimaryPresentation.getSpecification();
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mPrimaryPresentation.getDiagnosticsController();
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        // Fails with NullPointerException before the manager sees the settings.
        Preconditions.checkNotNull(settings, "settings");
        mPlaybackManager.setRenderingSettings(settings);
    }

    /**
     * Applies separate rendering settings to the primary content and to the ads.
     */
    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings primaryRenderingSettings,
                                     @Nonnull final VideoRenderingSettings advertisementRenderingSettings) {

        Preconditions.checkNotNull(primaryRenderingSettings, "primaryRenderingSettings");
        Preconditions.checkNotNull(advertisementRenderingSettings, "adEnabledRenderingSettings");
        // Both null checks run first, so neither setting is applied if either one is null.
        mPlaybackManager.setRenderingSettings(primaryRenderingSettings, advertisementRenderingSettings);
    }

    @Nonnull
    @Override
    public AdPlan getAdPlan() {
        // The plan is read from the manager on every call, so it reflects updates made after
        // construction.
        return mPlaybackManager.getPlan();
    }

    @Nonnull
    @Override
    public String getOfferType() {
        return mOfferType;
    }

    @Override
    public void skipCurrentAdBreak() {
        mPlaybackManager.skipCurrentAdBreak();
    }

    @Override
    public void skipCurrentAdClip() {
        mPlaybackManager.skipCurrentAdClip();
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        // The boolean comes straight from the manager; no null check is made here, unlike removal.
        return mPlaybackManager.addAdPlanUpdateListener(listener);
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mPlaybackManager.removeAdPlanUpdateListener(listener);
    }

    //Sets the listener that receives ad enabled video events
    @Override
    public void setAdEventListener(@Nullable final AdEnabledVideoEventListener eventListener) {
        // A null listener is accepted and forwarded as is.
        mPlaybackManager.setAdEventListener(eventListener);
    }
}
