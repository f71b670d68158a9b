package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStatusEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import javax.annotation.Nonnull;

/**
 * This is the Buffering state of PEI It waits until the content is ready to watch before starting
 * to play back
 */
public final class BufferingState extends BufferingBaseState {

    /**
     * Used to determine when the cached buffer region status has changed (we transition from not
     * having content to having content).
     */
    private boolean mOldInCachedRegion = false;

    /**
     * When switching an audio stream, we use an internal buffer state with different {@link PlaybackRestartEvent}
     * and thus do not want to send the regular {@link BufferStopEvent} at exit.
     */
    private boolean mSendBufferStopOnExit = true;

    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Use during construction of PEI from outside the framework
     */
    public BufferingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        this(playbackStateDependencies, playbackStateContext, Tickers.androidTicker(),
                NetworkConnectionManager.getInstance());
    }

    @VisibleForTesting
    BufferingState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext,
            final Ticker ticker,
            @Nonnull final NetworkConnectionManager networkConnectionManager) {
        super(playbackStateDependencies, playbackStateContext, ticker);
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "connectionManager");
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Buffering;
    }

    @Override
    public void onEnter(final Action incomingAction) throws MediaException {
        // Stopwatch reset: log waiting state if in waiting state for too long
        super.onEnter(incomingAction);

        // Notify the heuristics that playback is buffering
        final Heuristics heuristics = mPlaybackStateContext.getContentSession().getContext().getHeuristics();
        if (heuristics != null) {
            heuristics.onPlaybackStateChange(HeuristicsPlaybackState.Buffering);
        }

        // This state only pauses the renderer; nothing here resumes it.
        getRenderer().pause();
        final long currentTimeMs = getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND;

        DLog.logf("Entering buffering state current time (ms): %d", currentTimeMs);

        // Readiness at entry seeds both the BufferStartEvent and the "previous" value of the first
        // BufferStatusEvent.
        mOldInCachedRegion = isContentReadyToWatch();

        // Alert the protocol to the buffer state
        this.getPlaybackSessionProtocol().onBufferingStart();

        final String bufferingLogger = getBufferingAnalysis();
        DLog.logf("Buffering-Analysis: %s", bufferingLogger);
        final BufferStartEvent bufferStartEvent =
                new BufferStartEvent(new TimeSpan(getPlaybackTimeInNanoseconds()),
                        mOldInCachedRegion, bufferingLogger);
        postEvent(bufferStartEvent);
        // Let PlaybackEventReporter respond to BufferStartEvent
        getPlaybackEventReporter().handleBufferStartEvent(bufferStartEvent);

        // Report the network connection status
        reportNetworkStatus();

        // The Play action is saved in case someone starts seeking mid play
        setOutgoingAction(new PlayAction(this.getState()));
        mSendBufferStopOnExit = true;

        // If we are actually buffering just to switch audio track and continue playback,
        // handle it as an "internal" buffer state, including customized playback restart event.
        if (mPlaybackStateContext.getContentSession().shouldSwitchAudioAdaptationSet()) {
            // Suppresses onBufferingStop and the BufferStopEvent on exit, because the audio
            // adaptation set restart event is posted instead.
            mSendBufferStopOnExit = false;
            mPlaybackStateDependencies.getEventTransport().postEvent(PlaybackRestartEvent.newAudioAdaptationSetBufferRestartEvent());
        }
    }

    @Override
    public void onExit() throws MediaException {
        // Stopwatch stopping
        super.onExit();

        if (mSendBufferStopOnExit) {
            // Alert the protocol that the buffer is done
            getPlaybackSessionProtocol().onBufferingStop();

            final BufferStopEvent bufferStopEvent =
                    new BufferStopEvent(new TimeSpan(getPlaybackTimeInNanoseconds()), mOldInCachedRegion);
            postEvent(bufferStopEvent);
        }
    }

    @Override
    protected void sendBufferStatusEvents(final float cachedPercentage) {
        // Report the status and remember whether the content was ready for the next event.
        final boolean contentReadyToWatch = isContentReadyToWatch();
        // Each status event carries both the previous and the current readiness, so listeners can
        // see the change from no content to content.
        postEvent(new BufferStatusEvent(new TimeSpan(getPlaybackTimeInNanoseconds()),
                cachedPercentage, mOldInCachedRegion, contentReadyToWatch));
        // Updated after posting so the next event compares against this one.
        mOldInCachedRegion = contentReadyToWatch;
    }

    @Override
    protected boolean isContentReadyToWatch() {
        // Readiness is judged at the current play head, not at a seek target.
        return canResumeFromTimeInNanos(getPlaybackTimeInNanoseconds());
    }

    @Override
    protected PlaybackState handleSeekAction(final SeekAction action, final PlaybackState state) {
        // Resume in Playing when the deferred action is Play, the default set in onEnter; any
        // other deferred action resumes in Paused. The outgoing action is non-null once onEnter
        // has run.
        if (this.getOutgoingAction().getActionType() == ActionType.Play) {
            action.setOutgoingState(PlaybackState.Playing);
        } else {
            action.setOutgoingState(PlaybackState.Paused);
        }
        return state;
    }

    /**
     * Reports the network connection status as an information metric.
     */
    public void reportNetworkStatus() {
        // A null session context means nothing is reported.
        final PlaybackEventReporter playbackEventReporter =
                (mPlaybackStateContext.getContentSession().getContext() != null)
                        ? mPlaybackStateContext.getContentSession().getContext().getPlaybackEventReporter() : null;
        if (playbackEventReporter != null) {
            playbackEventReporter.reportMetric(QOSEventName.Information.toString(), null,
                    TimeSpan.ZERO, "NetworkConnectionStatus: " + mNetworkConnectionManager.getNetworkInfo().getNetworkState(), null);
        }
    }
}
