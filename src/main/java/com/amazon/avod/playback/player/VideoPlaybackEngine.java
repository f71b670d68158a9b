package com.amazon.avod.playback.player;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.drm.DecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.actions.LaunchAction;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the extremely simple interface for the Playback Engine.
 */
public class VideoPlaybackEngine {
    private final PlaybackStateMachine mStateMachine;
    private final VideoRenderer mRenderer;
    private final VideoPlaybackTimeline mTimeline;
    private final RendererScheme mRendererScheme;
    /**
     * Null until setSubtitlesEngine(); getSubtitlesEngine() and close(..., true) depend on it
     * having been set.
     */
    private SubtitlesEngine mSubtitlesEngine;

    public VideoPlaybackEngine(final PlaybackEventTransport playbackEventTransport,
                               final DecryptionContextFactory decryptionContextFactory,
                               final PlaybackConfig config,
                               final VideoRenderer renderer,
                               final MediaProfiler mediaProfiler,
                               final RendererScheme rendererScheme,
                               final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
                               @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
                               @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // The timeline is built over the same renderer passed on to the state machine, so position
        // queries and playback read one renderer.
        this(playbackEventTransport, decryptionContextFactory, config, renderer, mediaProfiler,
                new VideoPlaybackTimeline(renderer), rendererScheme, aloysiusPlaybackReporter, aloysiusInteractionReporter, manifestCapturer);
    }

    @VisibleForTesting
    VideoPlaybackEngine(final PlaybackEventTransport playbackEventTransport,
                       final DecryptionContextFactory decryptionContextFactory,
                       final PlaybackConfig config,
                       final VideoRenderer renderer,
                       final MediaProfiler mediaProfiler,
                       final VideoPlaybackTimeline timeline,
                       final RendererScheme rendererScheme,
                       final AloysiusPlaybackReporterInterface aloysiusPlaybackReporter,
                       @Nonnull final AloysiusInteractionReporterInterface aloysiusInteractionReporter,
                       @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // The state machine receives this engine's timeline and renderer instances, so both sides
        // share them.
        this(new PlaybackStateMachine(playbackEventTransport, decryptionContextFactory, config, renderer, timeline, mediaProfiler, rendererScheme,
                aloysiusPlaybackReporter, aloysiusInteractionReporter, manifestCapturer),
                renderer, timeline, rendererScheme);
    }

    @VisibleForTesting
    VideoPlaybackEngine(@Nonnull final PlaybackStateMachine stateMachine,
                        @Nonnull final VideoRenderer renderer,
                        @Nonnull final VideoPlaybackTimeline timeline,
                        @Nonnull final RendererScheme rendererScheme) {
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
        mRenderer = Preconditions.checkNotNull(renderer, "renderer");
        mTimeline = Preconditions.checkNotNull(timeline, "timeline");
        // All four collaborators are fixed here; only the subtitles engine is assigned later.
        mRendererScheme = Preconditions.checkNotNull(rendererScheme, "rendererScheme");
    }

    /**
     * Initialize the playback engine by starting the state machine's processing.
     *
     * @param audioFormat Format of audio.
     */
    public void initialize(final AudioFormat audioFormat) {
        // The audio format is handed to the state machine here; this class does not keep it.
        mStateMachine.startProcessing(audioFormat);
    }

    /**
     * Prepare a new video by enqueueing a load action.
     *
     * @param videoSpec The specification for the video to load
     * @param abortSession The content session passed to the load action.
     */
    public void prepareContent(final VideoSpecification videoSpec, final ContentSession abortSession) {
        // Only queues the action; nothing here waits for the load to run.
        mStateMachine.enqueueAction(new LoadAction(videoSpec, abortSession));
    }

    /**
     * Launch Playback by enqueueing a launch action.
     *
     * @param videoRenderingSettings The video rendering settings
     * @param baseUrl The url to use with a BasePlus article
     * @param drmSchemeRequested The drm scheme that we want to use to attempt to play back content
     * @param rendererSchemeType The renderer scheme type of this playback session
     * @param allowNonSecureOutputFallback whether falling back to non-secure output is allowed
     */
    public void launchPlayback(final VideoRenderingSettings videoRenderingSettings, @Nullable final String baseUrl,
                               @Nonnull final DrmScheme drmSchemeRequested,
                               @Nonnull final RendererSchemeType rendererSchemeType,
                               final boolean allowNonSecureOutputFallback) {

        mStateMachine.enqueueAction(new LaunchAction(videoRenderingSettings, baseUrl, drmSchemeRequested,
                rendererSchemeType, allowNonSecureOutputFallback));
    }

    /**
     * Pause an in-progress video.
     */
    public void pause() {
        mStateMachine.enqueueAction(new PauseAction());
    }

    /**
     * Resume an in-progress video (paused).
     */
    public void resume() {
        // The state is captured when resume() is called, not when the queued action is processed.
        mStateMachine.enqueueAction(new PlayAction(getPlaybackState()));
    }

    /**
     * Seek the video to the specified position.
     * @param position The time span to seek
     */
    public void seekTo(final TimeSpan position) {
        // As with resume(), the state is snapshotted at call time, so a state change already
        // queued ahead of this seek is not reflected.
        final PlaybackState stateBeforeSeek = mStateMachine.getPlaybackState().getState();
        mStateMachine.enqueueAction(new SeekAction(position, stateBeforeSeek, SeekAction.SeekCause.MANUAL));
    }

    /**
     * Attempt to close the current video session.
     *
     * @param shouldRetainReusableComponents
     *            Set to true if the renderer should keep its reusable components for the next playback
     * @param shutdownSubtitles
     *            If the subtitle engine should also be stopped.
     */
    public void close(final boolean shouldRetainReusableComponents, final boolean shutdownSubtitles) {
        // The state machine is shut down before the subtitles engine is.
        mStateMachine.shutdown(shouldRetainReusableComponents);
        if (shutdownSubtitles) {
            mSubtitlesEngine.shutdown();
        }
    }

    /**
     * Queries the current time within the presentation (in nanos)
     * @return The current time in nanos, if no time is defined, return 0
     */
    public long getCurrentPositionInNanos() {
        // Pass down to the timeline for this decision
        return mTimeline.getCurrentPlayTimeInNanos();
    }

    /**
     * Queries the current playback state of the engine
     * @return The current {@link com.amazon.avod.playback.player.states.PlaybackState} of the playback engine
     */
    public PlaybackState getPlaybackState() {
        return mStateMachine.getPlaybackState().getState();
    }

    /**
     * Sets the zoom level of the renderer.
     * @param newZoomLevel The desired zoom level. Does not perform any validation on the incoming zoom level.
     * @param withAnimation whether to animate the transition or not
     * @throws PlaybackException Propagates from renderer
     */
    public void setZoomLevel(final PlaybackZoomLevel newZoomLevel, final boolean withAnimation) throws PlaybackException {
        // The state is read once so every comparison uses the same snapshot; in any other state
        // the zoom request is dropped without error.
        final PlaybackState currentState = getPlaybackState();
        if (currentState == PlaybackState.Playing
                || currentState == PlaybackState.Buffering
                || currentState == PlaybackState.Seeking
                || currentState == PlaybackState.Paused) {

            mRenderer.setZoomLevel(newZoomLevel, withAnimation);
        }
    }

    public void setSubtitlesEngine(@Nonnull final SubtitlesEngine subtitlesEngine) {
        // Kept here for getSubtitlesEngine() and close(), and also pushed into the state context
        // so the playback states use the same instance.
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mStateMachine.getStateFactory().getStateContext().setSubtitlesEngine(subtitlesEngine);
    }

    @Nonnull
    public SubtitlesEngine getSubtitlesEngine(){
        // Throws IllegalStateException rather than returning null.
        Preconditions.checkState(mSubtitlesEngine != null, "Invoke setSubtitlesEngine() first!");
        return mSubtitlesEngine;
    }

    public void setLifecycleProfiler(@Nonnull final LifecycleProfiler lifecycleProfiler) {
        Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        // The profiler is not stored by this class; only the state context holds it.
        mStateMachine.getStateFactory().getStateContext().setLifecycleProfiler(lifecycleProfiler);
    }

    public void setHdrStatus(final boolean useHDR) {
        mRenderer.setHdrStatus(useHDR);
    }

    public void setVolume(final float volume) {
        // Only the lower bound is checked; NaN also fails because NaN >= 0f is false, while values
        // above 1 reach the renderer unchanged.
        Preconditions.checkArgument(volume >= 0f, "volume cannot be negative.");
        mRenderer.setVolume(volume);
    }

    public void setVideoRegion(final VideoRegion videoRegion) {
        mRenderer.setVideoRegion(videoRegion);
    }

    @Nonnull
    public VideoRegion getVideoRegion() {
        return mRenderer.getVideoRegion();
    }

    @Nonnull
    public RendererPerformanceData getRendererPerformanceData() {
        return mRenderer.getRendererPerformanceData();
    }

    @Nonnull
    public RendererScheme getRendererScheme() {
        // Fixed at construction and never replaced.
        return mRendererScheme;
    }

    @Nonnull
    public RendererCapabilities getRendererCapabilities() {
        return mRenderer.getRendererCapabilities();
    }

}
