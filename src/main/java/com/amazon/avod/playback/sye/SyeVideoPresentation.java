/*
 * Bundles the specification, player, reporter, event proxy, diagnostics and executor for one
 * playback session and forwards lifecycle calls to them. prepareAsync hands the stored
 * specification to the player; terminate shuts down the executor and then terminates the player as
 * a non-error stop with no exception; setRenderingSettings forwards the same settings to the
 * player and to diagnostics. Listeners are not held here but are added to the event proxy.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@link VideoPresentation} implementation that contains various components for Sye playback.
 */
class SyeVideoPresentation implements VideoPresentation {
    private final VideoSpecification mVideoSpecification;
    private final VideoPlayer mVideoPlayer;
    private final PlaybackEventReporter mReporter;
    private final VideoPlayerLifecyleEventHandler mEventProxy;
    private final DiagnosticsController mDiagnosticsController;
    /**
     * Owned by this presentation and shut down in terminate.
     */
    private final ScheduledExecutorService mExecutor;

    SyeVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                         @Nonnull final VideoPlayer videoPlayer,
                         @Nonnull final PlaybackEventReporter reporter,
                         @Nonnull final VideoPlayerLifecyleEventHandler eventProxy,
                         @Nonnull final DiagnosticsController diagnosticsController,
                         @Nonnull final ScheduledExecutorService scheduledExecutorService) {
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
        mEventProxy = Preconditions.checkNotNull(eventProxy, "eventProxy");
        mDiagnosticsController = Preconditions.checkNotNull(diagnosticsController, "diagnosticsController");
        mExecutor = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
    }

    @Override
    @Nonnull
    public VideoPlayer getPlayer() {
        return mVideoPlayer;
    }

    @Nullable
    @Override
    public PlaybackEventReporter getReporter() {
        return mReporter;
    }

    @Override
    @Nonnull
    public VideoSpecification getSpecification() {
        return mVideoSpecification;
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagnosticsController;
    }

    @Override
    public void prepareAsync() throws MediaException {
        // No offline file is ever passed, so the player is always prepared from the specification
        // alone.
        mVideoPlayer.prepareAsync(mVideoSpecification, null);
    }

    @Override
    public void terminate(final boolean isUserInterEvent) {
        // shutdown refuses new tasks but lets tasks already submitted finish; it does not wait for
        // them before the player is terminated.
        mExecutor.shutdown();
        mVideoPlayer.terminate(false, null);
    }

    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        // The listener is added to the event proxy rather than stored on this object.
        mEventProxy.addConcreteListener(listener);
    }

    @Override
    public void setRenderingSettings(@Nonnull VideoRenderingSettings videoRenderingSettings) {
        // The player is called first; its view setup is posted to the UI thread, so diagnostics
        // may get the settings before those views exist.
        mVideoPlayer.setRenderingSettings(videoRenderingSettings);
        mDiagnosticsController.setRenderingSettings(videoRenderingSettings);
    }
}
