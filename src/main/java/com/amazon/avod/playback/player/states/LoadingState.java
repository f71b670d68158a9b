/*
 * Runs the player's loading phase. Entering takes the LoadAction's content session and video
 * specification and starts the session protocol at the requested start time, which is first
 * snapped to the time window for live streams. It then initializes the data forwarder and
 * subtitles engine against that protocol, configures the renderer's codecs and records the
 * position the protocol actually chose as the resume time. Readiness is judged against that resume
 * time, and a seek during loading moves it. The mIsFeedingSamples flag pairs the QUEUEING_SAMPLES
 * profiling span with one PlaybackLoadedEvent, whichever of readiness or exit comes first.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FragmentRepresentation;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.LoadAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;

public class LoadingState extends BufferingBaseState {
    // Position playback resumes from, as reported by the protocol after start or seek
    private long mResumeTimeInNanoseconds = 0;
    /**
     * True from the first updateResumeTime call until tryReportLoadingComplete runs, so the
     * QUEUEING_SAMPLES span is opened once and closed, with the loaded event, once.
     */
    private boolean mIsFeedingSamples = false;

    /*
     * Package-level constructor taking an explicit ticker.
     */
    LoadingState(PlaybackStateDependencies playbackStateDependencies,
            PlaybackStateContext playbackStateContext, Ticker tickerAndroid
        ) {
        super(playbackStateDependencies, playbackStateContext, tickerAndroid);
    }

    public LoadingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext
        ) {
        // Uses the Android ticker; the package-level constructor lets a caller supply a different
        // time source.
        this(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Loading;
    }

    @Override
    public void onEnter(@Nonnull final Action action) throws MediaException {
        super.onEnter(action);

        // Any other action type fails with IllegalArgumentException, after super.onEnter has
        // already run.
        Preconditions.checkArgument(action instanceof LoadAction, "Can only accept LoadAction in LoadingState!");
        final LoadAction loadAction = (LoadAction)action;
        final ContentSession contentSession = loadAction.getContentSession();

        // Stored in the context first, because checkForManifestSupport and
        // tryReportLoadingComplete read the session back from the context, and handleSeekAction
        // reads the specification from it.
        mPlaybackStateContext.setContentSession(contentSession);
        // At this point, it is fair to say that the playback bind state has changed to 'attached and loading'. Let
        // the content session know.
        contentSession.notifyPlayerBindStateChange(PlayerBindState.ATTACHED_LOADING);
        final VideoSpecification videoSpec = loadAction.getSpec();
        mPlaybackStateContext.setSpecification(videoSpec);

        TimeSpan startTime = videoSpec.getStartTime();
        if (videoSpec.isLiveStream()) {
            // Live starts are resolved with true here, while seeks pass false.
            startTime = resolveToTimeWindowBoundary(startTime, true);
        }

        final PlaybackSessionProtocol playbackSessionProtocol = contentSession.getProtocol();
        final ContentSessionState contentSessionState = contentSession.getContext().getState();
        final MediaProfiler profiler = getProfiler();

        profiler.start(ProfilerTags.START_PROTOCOL);
        // The protocol may start somewhere other than startTime; the returned time, not the
        // requested one, becomes the resume position.
        final TimeSpan actualStartTime = playbackSessionProtocol.start(startTime);
        final Heuristics heuristics = contentSession.getContext().getHeuristics();
        // A null heuristics object yields false, so separate streams are fetched together only
        // when DUAL_REQUEST is explicitly reported.
        final boolean shouldFetchSeperateStreamsSimultaneously =
                heuristics != null && StreamBehavior.DUAL_REQUEST == heuristics.getStreamBehavior();

        // Make sure that this section is always called during the onEnter method of LoadingState
        mPlaybackStateContext.setProtocol(playbackSessionProtocol);
        // The data forwarder and the subtitles engine are initialized together with setProtocol() above.
        mPlaybackStateDependencies.getDataForwarder().initialize(
                playbackSessionProtocol, contentSessionState, shouldFetchSeperateStreamsSimultaneously);

        // The subtitles engine gets its own timeline built over the same renderer.
        final VideoPlaybackTimeline subtitlesTimeline = new VideoPlaybackTimeline(getRenderer());
        mPlaybackStateContext.getSubtitlesEngine().initialize(mPlaybackStateDependencies.getEventTransport(), subtitlesTimeline,
                playbackSessionProtocol, contentSession.getContext().getStreamSelections());

        // The START_PROTOCOL span therefore covers protocol start plus forwarder and subtitles
        // initialization.
        profiler.stop(ProfilerTags.START_PROTOCOL);

        mPlaybackStateContext.getLifecycleProfiler().start(ProfilerTags.CONFIGURE_CODECS);
        profiler.start(ProfilerTags.CONFIGURE_CODECS);
        final int configureCodecReturnCode = getRenderer().configureCodecs(
                playbackSessionProtocol.getVideoConfig(),
                playbackSessionProtocol.getAudioConfig(),
                playbackSessionProtocol.isEncryptedContent());
        // ORed in so earlier flag bits are kept; for example, existing flags 0b01 and a return
        // code of 0b10 give 0b11.
        mPlaybackStateContext.setRendererStatusFlags(mPlaybackStateContext.getRendererStatusFlags() | configureCodecReturnCode);

        mPlaybackStateContext.getLifecycleProfiler().end(ProfilerTags.CONFIGURE_CODECS);
        profiler.stop(ProfilerTags.CONFIGURE_CODECS);

        // Besides storing the position, this pushes it into the timeline and protocol and opens
        // the sample-queueing span.
        updateResumeTime(actualStartTime);

        // Runs last, so an unsupported manifest throws ContentException only after protocol,
        // forwarder and codecs are already set up.
        checkForManifestSupport();
    }

    @Override
    public void onExit() throws MediaException {
        super.onExit();

        // If readiness was never reached, exiting still closes the span and posts the loaded
        // event; if handleReadyToWatch already did so, the flag is false and nothing repeats.
        tryReportLoadingComplete();
    }

    @Override
    protected boolean isContentReadyToWatch() {
        // Checked against the resume position rather than the timeline, so a seek during loading
        // changes what must be buffered.
        return canStartFromTimeInNanos(mResumeTimeInNanoseconds);
    }

    @Override
    protected PlaybackState handleSeekAction(@Nonnull final SeekAction seekAction, @Nonnull final PlaybackState currentPlaybackState) throws MediaException {
        TimeSpan seekToTime = seekAction.getToTime();

        if (mPlaybackStateContext.getSpecification().isLiveStream()) {
            seekToTime = resolveToTimeWindowBoundary(seekToTime, false);
        }

        // The protocol returns the position it actually moved to. The renderer and subtitles are
        // then flushed so no samples from before the seek remain.
        final TimeSpan resumeTime = getPlaybackSessionProtocol().seekTo(seekToTime, false);
        getRenderer().flush();
        getSubtitlesEngine().flush(false);

        updateResumeTime(resumeTime);

        return null;
    }

    @Override
    protected void handleReadyToWatch() {
        super.handleReadyToWatch();

        // Reports completion before blocking in waitForNextAction, so the loaded event goes out
        // while the state idles.
        tryReportLoadingComplete();

        waitForNextAction();
    }

    @Override
    protected void sendBufferStatusEvents(final float bufferStats) {
        // no buffer status events while loading
    }

    private void updateResumeTime(final TimeSpan resumeTime) throws MediaException {
        // Read by isContentReadyToWatch; each seek overwrites it.
        mResumeTimeInNanoseconds = resumeTime.getTotalNanoSeconds();

        getTimeline().setObservedTimeInNanos(mResumeTimeInNanoseconds);
        getPlaybackSessionProtocol().setPlayPositionInNanos(mResumeTimeInNanoseconds);

        // Only the first call opens the span; a later seek updates the position without restarting
        // the timer, so the span measures from the first resume time.
        if (!mIsFeedingSamples) {
            mPlaybackStateContext.getLifecycleProfiler().start(ProfilerTags.QUEUEING_SAMPLES);
            getProfiler().start(ProfilerTags.QUEUEING_SAMPLES);
            mIsFeedingSamples = true;
        }

    }

    private void tryReportLoadingComplete() {
        if (mIsFeedingSamples) {
            mPlaybackStateContext.getLifecycleProfiler().end(ProfilerTags.QUEUEING_SAMPLES);
            getProfiler().stop(ProfilerTags.QUEUEING_SAMPLES);

            // Stamped with the timeline's current play time, which updateResumeTime set to the
            // resume position.
            final PlaybackLoadedEvent playbackLoadedEvent =
                    new PlaybackLoadedEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mPlaybackStateContext.getContentSession().getConsumptionId());
            postEvent(playbackLoadedEvent);
            getPlaybackEventReporter().handlePlaybackLoadedEvent(playbackLoadedEvent);

            // Cleared so a later onExit or handleReadyToWatch neither closes the span nor posts
            // the event again.
            mIsFeedingSamples = false;
        }
    }

    private void checkForManifestSupport() throws ContentException {
        final AudioVideoUrls audioVideoUrls = mPlaybackStateContext.getContentSession().getAudioVideoUrls();
        // A missing or empty URL list skips the check entirely.
        if (audioVideoUrls == null || audioVideoUrls.getContentUrls().isEmpty()) {
            return;
        }
        // Only the first content URL is examined.
        final ContentUrl contentUrl = audioVideoUrls.getContentUrls().get(0);
        // Rejects content whose fragments are in separate files but whose URL is not a DASH URL.
        if (FragmentRepresentation.SeparateFile.equals(contentUrl.getFragmentRepresentation()) && !ContentUrl.isDashUrl(contentUrl.getUrl())) {
            DLog.errorf("Players are not given a dash manifest for either live/JAB");
            throw new ContentException(
                    ContentException.ContentError.MALFORMED_MANIFEST,
                    String.format("Players are not given a dash manifest for either live/JAB " +
                            ": asin %s", mPlaybackStateContext.getSpecification().getTitleId()));
        }
    }

    /**
     * Keys shared by both the MediaProfiler and the lifecycle profiler, so their start and stop
     * calls must use the same constant.
     */
    private static class ProfilerTags {
        public static final String START_PROTOCOL = "PlaybackSessionProtocol.start";
        public static final String CONFIGURE_CODECS = "VideoRenderer.configureCodecs";
        public static final String QUEUEING_SAMPLES = "QueueingSamples";
    }
}
