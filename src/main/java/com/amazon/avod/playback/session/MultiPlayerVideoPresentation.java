/*
 * Presents a primary VideoPlayer, its PlaybackSession and an ad playback manager as one ad-enabled
 * presentation, and hands callers the VideoPlayerProxy instead of the primary player. prepareAsync
 * sets up reporting and verification, attaches the lifecycle handler, prepares the session and
 * then the player, and starts the ad manager. setRenderingSettings starts the session before
 * passing the settings to diagnostics, the player and the ad manager. A shared AtomicBoolean lets
 * terminate run once, and once it is set prepareAsync and setRenderingSettings are ignored.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledPlaybackManager;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides access to a presentation of multiple VideoPlayers.
 */
public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {

    private final VideoPresentationEventReporter mVideoPresentationEventReporter;
    private final VideoSpecification mVideoSpecification;
    private final VideoPlayer mPrimaryVideoPlayer;
    @Nonnull
    private final PlaybackSession mPlaybackSession;
    private final VideoPlayerLifecyleEventHandler mVideoPlayerLifecyleEventHandler;
    @Nullable
    private final File mStoragePath;
    private final VerificationLogger mVerificationLogger;
    private final DiagnosticsController mDiagController;
    private final AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    private final VideoPlayerProxy mVideoPlayerProxy;
    private final VideoOptions mVideoOptions;
    /**
     * compareAndSet on this flag lets only the first terminate call proceed, even when several
     * threads call at once.
     */
    private final AtomicBoolean mIsTerminated = new AtomicBoolean(false);


    public MultiPlayerVideoPresentation(@Nonnull final PlaybackSession playbackSession,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final DiagnosticsController diagnosticsController,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final VerificationLogger verificationLogger,
            @Nullable final File storagePath,
            @Nonnull final VideoPlayerProxy videoPlayerProxy,
            @Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager,
            @Nonnull final VideoOptions videoOptions) {
        mPlaybackSession = Preconditions.checkNotNull(playbackSession, "playbackSession");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mVideoPresentationEventReporter =
                Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter");
        mDiagController = Preconditions.checkNotNull(diagnosticsController, "diagnosticsController");
        mVideoPlayerLifecyleEventHandler = Preconditions.checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler");
        mVerificationLogger = Preconditions.checkNotNull(verificationLogger, "verificationLogger");
        mStoragePath = storagePath;
        mVideoPlayerProxy = Preconditions.checkNotNull(videoPlayerProxy, "videoPlayerProxy");
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "manager");
        mVideoOptions = Preconditions.checkNotNull(videoOptions, "videoOptions");
        // Gives the lifecycle handler its back-reference at construction, before prepareAsync adds
        // that handler to the primary player.
        mVideoPlayerLifecyleEventHandler.setPresentation(this);
    }


    @Nonnull
    @Override
    public AdPlan getAdPlan() {
        // Read from the session's context on each call, so the plan reflects the session's current
        // state.
        return mPlaybackSession.getContext().getAdPlan();
    }

    @Nonnull
    @Override
    @Deprecated
    public String getOfferType() {
        return mVideoOptions.getOfferType();
    }

    @Override
    public void skipCurrentAdBreak() {
        mAdEnabledPlaybackManager.skipCurrentAdBreak();
    }

    @Override
    public void skipCurrentAdClip() {
        mAdEnabledPlaybackManager.skipCurrentAdClip();
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mAdEnabledPlaybackManager.addAdPlanUpdateListener(listener);
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mAdEnabledPlaybackManager.removeAdPlanUpdateListener(listener);
    }

    @Override
    public void setAdEventListener(@Nullable AdEnabledVideoEventListener adEnabledVideoEventListener) {
        mAdEnabledPlaybackManager.setAdEventListener(adEnabledVideoEventListener);
    }

    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        // Callers get the proxy, never mPrimaryVideoPlayer itself.
        return mVideoPlayerProxy;
    }

    @Nullable
    @Override
    public PlaybackEventReporter getReporter() {
        return mVideoPresentationEventReporter.getPlaybackReporter();
    }

    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagController;
    }

    @Override
    public void prepareAsync() throws MediaException {
        // After termination the call only logs a warning and returns; no exception is raised.
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring prepareAsync call for %s", this);
            return;
        }
        DLog.logf("MultiPlayerVideoPresenation - calling prepareAsync on DAG path.");
        mVideoPresentationEventReporter.initialize(this, mVideoOptions.getUserWatchSessionId());
        mVerificationLogger.initialize(this);
        // The handler is attached before the player starts preparing, so it is in place for the
        // lifecycle callbacks that preparation can produce.
        mPrimaryVideoPlayer.addListener(mVideoPlayerLifecyleEventHandler);
        // The session is prepared with the same specification and storage path as the player, and
        // before it; the two trailing arguments are null.
        mPlaybackSession.prepare(mVideoSpecification, mStoragePath, null, null);
        mPrimaryVideoPlayer.prepareAsync(mVideoSpecification, mStoragePath);
        // The ad manager must also be an AdPlaybackStateMachine, otherwise this cast throws
        // ClassCastException. It is added as a listener before initialize runs.
        setListener((AdPlaybackStateMachine) mAdEnabledPlaybackManager);
        mAdEnabledPlaybackManager.initialize();
    }

    @Override
    public void terminate(final boolean reset) {
        if (!mIsTerminated.compareAndSet(false, true)) {
            DLog.warnf("Ignoring rogue terminate call for %s", this);
            return;
        }

        // Teardown runs session, player, then ad manager. On reset only the primary player's
        // timeline monitoring stops; otherwise the whole monitor shuts down.
        mPlaybackSession.terminate(reset, null);
        mPrimaryVideoPlayer.terminate(reset, null);
        mAdEnabledPlaybackManager.shutdown(reset);
        if (reset) {
            mPlaybackSession.getResources().getTimelineMonitor().stopMonitoring(mPrimaryVideoPlayer);
        } else {
            mPlaybackSession.getResources().getTimelineMonitor().shutdown();
        }
    }

    @Override
    @Deprecated
    public void setListener(@Nonnull final VideoPresentationEventListener videoPresentationEventListener) {
        // Each call adds another listener to the handler rather than replacing one; prepareAsync
        // adds the ad manager the same way, and null is rejected.
        mVideoPlayerLifecyleEventHandler
                .addConcreteListener(Preconditions.checkNotNull(videoPresentationEventListener, "videoPresentationEventListener"));
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        if (mIsTerminated.get()) {
            DLog.warnf("Ignoring setRenderingSettings call for %s", this);
            return;
        }
        Preconditions.checkNotNull(settings, "settings");
        // The session is started first, and the same settings object then reaches diagnostics, the
        // primary player and the ad manager, in that order.
        mPlaybackSession.start(settings);
        mDiagController.setRenderingSettings(settings);
        this.mPrimaryVideoPlayer.setRenderingSettings(settings);
        this.mAdEnabledPlaybackManager.setRenderingSettings(settings);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings contentVideoRenderingSettings,
            @Nonnull final VideoRenderingSettings adVideoRenderingSettings) {
        // Every call throws; this presentation supports only the single-settings overload.
        throw new UnsupportedOperationException();
    }
}
