/*
 * Runs the player's seek as a playback state. On entry it pauses the renderer, fixes the target
 * time and reports the seek start. It also chooses the play or pause action to run afterwards and,
 * for some live seeks, refreshes the manifest before moving. The move itself goes through
 * handleSeekActionInternal, which handleSeekAction also uses for a seek received while in this
 * state. mToTime and mIsInCachedRegion are set on entry, replaced after each move, and sent by
 * onExit in a seek end event, unless the seek became an audio adaptation set restart.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.LiveManifestRefreshEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.SeekUpdateEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;

/**
 * This is a state in which the player is processing a request to seek.
 */
public class SeekingState extends BufferingBaseState {
    /**
     * Seek target, null until onEnter sets it; later replaced by the position the session protocol
     * actually moved to, which onExit and isContentReadyToWatch both read.
     */
    private TimeSpan mToTime = null;
    /**
     * Whether canResumeFromTimeInNanos accepts the current target; set on entry, recomputed after
     * each move and carried in the start, update and end events.
     */
    private boolean mIsInCachedRegion = false;
    /**
     * Cleared only on the audio adaptation set restart path, so onExit then posts no SeekEndEvent.
     */
    private boolean mSendBufferStopOnExit = true;
    /**
     * Read from the shared singleton; used only to skip interaction reporting when isSDKPlayer is
     * true.
     */
    private MediaSystemSharedDependencies mMediaSystemSharedDependencies;

    /**
     * Package-private constructor that allows injecting a ticker.
     */
    /*package private*/ SeekingState(
            @Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext,
            @Nonnull final Ticker ticker) {
        super(playbackStateDependencies, playbackStateContext, ticker);
        mMediaSystemSharedDependencies = MediaSystemSharedDependencies.getInstance();
    }

    public SeekingState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext) {
        // The public constructor always uses the Android ticker; the package-private one accepts
        // any ticker.
        this(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    @Nonnull
    public PlaybackState getState() {
        return PlaybackState.Seeking;
    }

    // Intentionally override this method with no implementation so we don't report buffer status
    // at this stage.
    @Override
    protected void sendBufferStatusEvents(final float bufferPercentage) {
        // Do nothing.
    }

    @Override
    public void onEnter(@Nonnull final Action action) throws MediaException {
        super.onEnter(action);

        ContentSession contentSession = mPlaybackStateContext.getContentSession();
        Preconditions.checkNotNull(contentSession, "Content session should be initialized in LoadingState");
        Heuristics heuristics = contentSession.getContext().getHeuristics();
        // Heuristics may be absent, in which case the Seeking notification is simply skipped.
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Seeking);
        }

        this.getRenderer().pause();

        // Fails with IllegalStateException before the cast if entered with any other action type.
        Preconditions.checkState(action instanceof SeekAction,
                "Only a SeekAction should be used to enter the SeekingState.");
        final SeekAction seekAction = (SeekAction) action;
        // Live targets are passed through resolveToTimeWindowBoundary with false; non-live targets
        // are used as requested.
        mToTime = contentSession.getContext().getSpecification().isLiveStream() ?
                this.resolveToTimeWindowBoundary(seekAction.getToTime(), false) :
                seekAction.getToTime();
        // Integer division truncates, so 12,345,678,901 ns becomes 12,345 ms; this pre-seek
        // position is also what the restart event carries.
        final long currentTimeInMillis =
                this.getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;
        DLog.logf("Entering seeking state, seekto time (ms): %d, current time (ms): %d",
                        mToTime.getTotalMilliseconds(), currentTimeInMillis);
        // Computed from the entry target, before any repositioning, and reported unchanged in the
        // start event.
        this.mIsInCachedRegion = this.canResumeFromTimeInNanos(mToTime.getTotalNanoSeconds());

        final TimeSpan fromTimeInterval = new TimeSpan(this.getPlaybackTimeInNanoseconds());
        final SeekAction.SeekCause seekCause = seekAction.getSeekCause();
        final SeekStartEvent seekStartEvent =
                new SeekStartEvent(fromTimeInterval, mToTime, mIsInCachedRegion);
        postEvent(seekStartEvent);

        // Only manual seeks are reported to the interaction reporter, and never when running as
        // the SDK player.
        if (SeekAction.SeekCause.MANUAL == seekCause && !mMediaSystemSharedDependencies.isSDKPlayer()) {
            getInteractionReporter().reportSeekEvent(fromTimeInterval, mToTime);
        }

        this.getPlaybackEventReporter().handleSeekStart(seekStartEvent);

        // Any outgoing state other than Playing or Paused sets no outgoing action here.
        final PlaybackState outgoingState = seekAction.getOutgoingState();
        if (outgoingState == PlaybackState.Playing) {
            this.setOutgoingAction(new PlayAction(getState()));
        } else if (outgoingState == PlaybackState.Paused) {
            this.setOutgoingAction(new PauseAction());
        }

        final String adsTrackingEndpoint = contentSession.getContentUrlSelector().getCurrentContentUrl().getAdsTrackingEndpoint();
        // A non-null ads tracking endpoint marks an ads session, which never refreshes the
        // manifest on seek.
        final boolean isAdsSession = adsTrackingEndpoint != null;
        // True only for a live stream with a LIVE_OUT_OF_WINDOW or MANUAL cause and no ads
        // endpoint; it is also passed on as the subtitle flush flag.
        boolean isLiveManifestRefreshNeeded = this.mPlaybackStateContext.getSpecification().isLiveStream()
                && (seekCause == SeekAction.SeekCause.LIVE_OUT_OF_WINDOW || seekCause == SeekAction.SeekCause.MANUAL)
                && !isAdsSession;

        // Refresh the live manifest before the seek is handled.
        if (isLiveManifestRefreshNeeded) {
            DLog.logf("Triggering manifest refresh due to seek action, cause: " + seekCause);
            // The timer spans only refreshManifest, and that duration is reported in
            // LiveManifestRefreshEvent.
            final DurationTimer manifestLoadTimer = new DurationTimer();
            manifestLoadTimer.setStartTime(TimeSpan.now());

            contentSession.refreshManifest();

            TimeSpan timeToLoadManifest = manifestLoadTimer.elapsedUntil(TimeSpan.now());

            boolean isDualRequestSession = false;
            // Heuristics are read again after the refresh; if absent the session counts as not
            // dual-request when the data forwarder is reinitialized.
            Heuristics heuristicsAfterRefetch = contentSession.getContext().getHeuristics();
            if (heuristicsAfterRefetch != null) {
                isDualRequestSession = StreamBehavior.DUAL_REQUEST == heuristicsAfterRefetch.getStreamBehavior();
            }
            this.mPlaybackStateDependencies.getDataForwarder().initialize(
                    contentSession.getProtocol(),
                    contentSession.getContext().getState(),
                    isDualRequestSession);

            postEvent(new LiveManifestRefreshEvent(fromTimeInterval, mToTime, seekAction, timeToLoadManifest, mIsInCachedRegion));
        }

        // An uncached target with an audio adaptation set switch pending is not sought here: a
        // restart event is posted instead, with no call to handleSeekActionInternal.
        if (!this.mIsInCachedRegion && this.mPlaybackStateContext.getContentSession().shouldSwitchAudioAdaptationSet()) {
            // Seeking to an uncached region restarts playback with an audio adaptation set switch.
            this.mSendBufferStopOnExit = false;
            this.mPlaybackStateDependencies.getEventTransport().postEvent(
                    PlaybackRestartEvent.newAudioAdaptationSetSeekRestartEvent(currentTimeInMillis)
            );
        } else {
            this.handleSeekActionInternal(seekAction, isLiveManifestRefreshNeeded);
        }
    }

    @Override
    public void onExit() throws MediaException {
        super.onExit();
        if (mSendBufferStopOnExit) {
            postEvent(new SeekEndEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mToTime, mIsInCachedRegion));
        }
    }

    @Override
    protected boolean isContentReadyToWatch() {
        return this.canResumeFromTimeInNanos(mToTime.getTotalNanoSeconds());
    }

    @Override
    protected PlaybackState handleSeekAction(@Nonnull final SeekAction seekAction,
                                             final PlaybackState outgoingState)
            throws MediaException {
        // Always returns null. Subtitles are not flushed, and no manifest refresh happens for a
        // seek received while already seeking.
        this.handleSeekActionInternal(seekAction, false);
        return null;
    }

    private void handleSeekActionInternal(@Nonnull final SeekAction seekAction,
                                          final boolean shouldFlushSubtitles)
            throws MediaException {
        Preconditions.checkNotNull(mPlaybackStateContext.getContentSession(),
                "Content session should be initialized in LoadingState");

        // Pending seek-over exceptions survive only when this seek is itself caused by
        // STREAM_SEEK_OVER.
        if (seekAction.getSeekCause() != SeekAction.SeekCause.STREAM_SEEK_OVER) {
            // Only retain the pending seek over exceptions while seeking because of seek over exceptions.
            mPendingAudioStreamSeekOverException = null;
            mPendingVideoStreamSeekOverException = null;
        }

        // Uses the action's own requested time, not the live-resolved mToTime; the protocol
        // returns the actual target, which may differ.
        final TimeSpan toTime = this.getPlaybackSessionProtocol()
                .seekTo(seekAction.getToTime(), seekAction.getSeekCause() == SeekAction.SeekCause.STREAM_SEEK_OVER);
        this.getRenderer().flush();

        this.getSubtitlesEngine().flush(shouldFlushSubtitles);
        this.getPlaybackSessionProtocol().setPlayPositionInNanos(toTime.getTotalNanoSeconds());

        final boolean isNowInCachedRegion =
                this.canResumeFromTimeInNanos(toTime.getTotalNanoSeconds());

        // The event pairs the previous target and cached flag with the new ones, so it must be
        // posted before the fields are overwritten below.
        this.postEvent(
                new SeekUpdateEvent(new TimeSpan(this.getPlaybackTimeInNanoseconds()), mToTime,
                        mIsInCachedRegion, toTime, isNowInCachedRegion));

        this.mToTime = toTime;
        this.mIsInCachedRegion = isNowInCachedRegion;

        // Timeline reports the new target as the playback time via the override.
        this.getTimeline().setOverrideTimeInNanos(this.mToTime.getTotalNanoSeconds());
    }
}
