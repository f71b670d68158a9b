package com.amazon.avod.playback.player.states;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.exceptions.StreamSeekOverException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.PlaybackStateTransitionTable;
import com.amazon.avod.playback.player.RendererSampleReceiver.ForwardSampleReturnCode;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.amazon.avod.userdownload.DownloadWanConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base for playback states. It holds the shared helpers for sample forwarding, stream seek-over
 * handling, waiting on content view updates and network checks.
 */
public abstract class PlaybackEngineState {
    
    public abstract PlaybackState getState();
    
    public abstract void onEnter(@Nonnull Action action) throws MediaException;
    
    public abstract void onExecute() throws MediaException;
    
    public abstract void onExit() throws MediaException;
    
    /**
     * 15 ms is the poll interval while waiting for the playhead to reach a seek-over position. 500
     * ms is used by sleep().
     */
    private static final int SLEEP_TIME_MILLISECONDS = 15;
    private static final int DEFAULT_SLEEP_DURATION = 500;
    
    /**
     * 1,000,000 ns.
     */
    public static final long NANOSECONDS_IN_A_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1);

    /**
     * These are passed back to the data forwarder on every submitSample. Both must be set before
     * attemptToHandleStreamSeekOver runs, which clears both.
     */
    @Nullable protected StreamSeekOverException mPendingAudioStreamSeekOverException = null;
    @Nullable protected StreamSeekOverException mPendingVideoStreamSeekOverException = null;
    /**
     * Read from config on first use and cached for the life of this state instance.
     */
    @Nullable private Long seekTriggerProximityThresholdInNanoseconds = null;
    private static final int UPDATE_CONTENT_VIEW_RETRY_TIMEOUT_MILLISECONDS = 3000;
    protected final PlaybackStateDependencies mPlaybackStateDependencies;
    
    protected final PlaybackStateContext mPlaybackStateContext;
    
    /**
     * Built on the injected ticker, so elapsed time follows that ticker rather than the wall
     * clock.
     */
    private final Stopwatch mWaitTimerOnContentViewUpdates;
    
    /** Hidden constructor */
    protected PlaybackEngineState(final PlaybackStateDependencies playbackStateDependencies, final PlaybackStateContext playbackStateContext
        , final Ticker ticker) {

        mPlaybackStateDependencies = playbackStateDependencies;
        mPlaybackStateContext = playbackStateContext;
        mWaitTimerOnContentViewUpdates = Stopwatch.createUnstarted(ticker);
    }

    /**
     * Post event transport.
     * @param event The event.
     */
    protected final void postEvent(final PlaybackEvent event) {
        mPlaybackStateDependencies.getEventTransport().postEvent(event);
    }

    /**
     * Fetch {@link AloysiusPlaybackReporterInterface} instance from the playback dependencies.
     */
    @Nonnull
    protected final AloysiusPlaybackReporterInterface getPlaybackEventReporter() {
        return mPlaybackStateDependencies.getPlaybackReporter();
    }

    @Nonnull
    protected final AloysiusInteractionReporterInterface getInteractionReporter() {
        return mPlaybackStateDependencies.getInteractionReporter();
    }

    /**
     * Enqueue an action to be executed in the event loop.
     * @param action The action to enqueue.
     */
    protected final void enqueueAction(final Action action) {
        DLog.enterf("enqueueAction: %s", action);
        mPlaybackStateDependencies.getActionQueue().enqueueAction(action);
    }

    /**
     * This method will enqueue the action that is passed to it to the top of the queue.
     */
    protected final void enqueueActionToHead(final Action action) {
        DLog.enterf("enqueueAction to head: %s", action);
        mPlaybackStateDependencies.getActionQueue().enqueueActionToHead(action);
    }

    /**
     * Wait for the next action from the queue
     */
    protected final void waitForNextAction() {
        mPlaybackStateDependencies.getActionQueue().waitForNextAction();
    }
    
    /**
     * Fetch {@link VideoRenderer} instance from the playback dependencies.
     */
    protected final VideoRenderer getRenderer() {
        return mPlaybackStateDependencies.getRenderer();
    }

    protected final SubtitlesEngine getSubtitlesEngine() {
        return mPlaybackStateContext.getSubtitlesEngine();
    }

    protected final NetworkConnectionManager getNetworkConnectionManager() {
        return mPlaybackStateDependencies.getNetworkConnectionManager();
    }

    protected final PlaybackSessionProtocol getPlaybackSessionProtocol() {
        return mPlaybackStateContext.getProtocol();
    }
    
    protected final MediaProfiler getProfiler() {
        return mPlaybackStateDependencies.getProfiler();
    }
    
    protected final VideoPlaybackTimeline getTimeline() {
        return mPlaybackStateDependencies.getTimeline();
    }

    /**
     * Delegate time resumption decision to protocol
     */
    protected final boolean canResumeFromTimeInNanos(final long timeInNanos) {
        return getPlaybackSessionProtocol().canResumeFromTimeInNanos(timeInNanos);
    }

    /**
     * Delegate time start watching decision to protocol
     */
    protected final boolean canStartFromTimeInNanos(final long timeInNanos) {
        return getPlaybackSessionProtocol().canStartWatchingFromTimeInNanos(timeInNanos);
    }

    /**
     * Ask the protocol whether it has updates for the content view.
     */
    protected final boolean hasUpdatesForContentView() {
        return getPlaybackSessionProtocol().hasUpdatesForContentView();
    }

    /**
     * Find if download has errors.
     */
    protected final boolean hasDownloadErrors() {
        return getPlaybackSessionProtocol().hasDownloadErrors();
    }

    /**
     * Waits for updates for the content view. Once the timer crosses the threshold
     * since the last update, it returns false.
     */
    protected final boolean waitForContentViewUpdates() {
        // The first call starts the timer, and any update resets it. False is returned only after
        // 3000 ms with no update. The timer is not reset on false, so later calls keep returning
        // false until an update arrives.
        if (!mWaitTimerOnContentViewUpdates.isRunning()) {
            mWaitTimerOnContentViewUpdates.start();
        }
        boolean hasUpdatesForContentView = hasUpdatesForContentView();
        if (!hasUpdatesForContentView && (mWaitTimerOnContentViewUpdates.elapsed(TimeUnit.MILLISECONDS) >= UPDATE_CONTENT_VIEW_RETRY_TIMEOUT_MILLISECONDS)) {
            return false;
        } else if (hasUpdatesForContentView) {
            mWaitTimerOnContentViewUpdates.reset();
        }
        return true;
    }
    
    /**
     * Forwards one sample with the current state and any pending seek-over exceptions. A dead
     * audio track or a recreated surface pushes a seek to the head of the queue, so it runs before
     * other queued actions. The return code still reaches the caller.
     */
    protected final ForwardSampleReturnCode forwardSampleToRenderer() throws MediaException {
        try {
            final ForwardSampleReturnCode dataForwardReturnCode =
                    mPlaybackStateDependencies.getDataForwarder().submitSample(getState(), mPendingAudioStreamSeekOverException, mPendingVideoStreamSeekOverException);
            
            if (dataForwardReturnCode == ForwardSampleReturnCode.AUDIO_TRACK_IS_DEAD_ERROR) {
                // We need to recreate AudioTrack:
                enqueueActionToHead(new SeekAction(mPlaybackStateDependencies.getDataForwarder().getAudioTrackRecreationTime(),
                        getState(), SeekAction.SeekCause.AUDIO_TRACK_RECREATION));
            } else if (dataForwardReturnCode == ForwardSampleReturnCode.VIDEO_SURFACE_RECREATED) {
                enqueueActionToHead(new SeekAction(mPlaybackStateDependencies.getDataForwarder().getVideoSurfaceRecreationTime(),
                        getState(), SeekAction.SeekCause.VIDEO_SURFACE_RECREATION));
            }
    
            return dataForwardReturnCode;
        } catch (final StreamSeekOverException exception) {
            // An immediate exception fills both slots. Otherwise only the slot of its stream type
            // is filled, and any type other than AUDIO lands in the video slot.
            if (exception.shouldHandleImmediately()) {
                // Record the exception as pending for both audio and video.
                mPendingVideoStreamSeekOverException = exception;
                mPendingAudioStreamSeekOverException = exception;
            } else {
                // set the exception based on the track that this exception is thrown from
                if (exception.getStreamType() == StreamType.AUDIO) {
                    mPendingAudioStreamSeekOverException = exception;
                } else {
                    mPendingVideoStreamSeekOverException = exception;
                }
            }
    
            return ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION;
        }
    }

    /**
     * Seek-over exceptions from subtitles are logged and dropped, so subtitle forwarding
     * continues.
     */
    protected final void forwardSubtitlesToSubtitleEngine(final long currentTimeInNanoseconds) throws MediaException {
        try {
            mPlaybackStateContext.getSubtitlesEngine().trySubmitSample(currentTimeInNanoseconds);
        } catch (final StreamSeekOverException e) {
            // Seek over is not needed for subtitles; the exception is dropped.
            DLog.warnf("VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE in subtitles. Seek over not required for subtitles. Dropping the exception" +
                    " and moving to next subtitle sample");
        }
    }

    @Nonnull
    private String getContentDebugInfo() {
        return getPlaybackSessionProtocol().getContentDebugInfo();
    }

    /**
     * Verify that the network requirements are satisfied, and if not, throw an exception with the appropriate info.
     */
    protected final void ensureDataConnection() throws MediaException {
        final NetworkConnectionManager networkManager = mPlaybackStateDependencies.getNetworkConnectionManager();

        // First check that we at least have any kind of data connection.  If not, there is nothing more to check
        // on the user settings end.
        if (!networkManager.hasDataConnection()) {
            // If there is no data connection then we cannot continue, throw an exception.
            throw new PlaybackException(
                    PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION,
                    String.format("Not able to continue playback due to lack of network connection - %s", getContentDebugInfo()));
        }

        // Next check whether or not we have a WAN connection and if we should be using a WAN connection given the
        // current media state.
        if (networkManager.hasWANConnection()) {
            final ContentSessionType contentSessionType = mPlaybackStateContext.getContentSession().getContext().getSessionType();

            boolean isWANEnabled;
            // Any session type other than these three throws IllegalStateException.
            switch (contentSessionType) {
                case PROGRESSIVE_PLAYBACK:
                case DOWNLOAD:
                    isWANEnabled = DownloadWanConfig.getInstance().isWANDownloadingEnabledByUser();
                    break;
                case STREAMING:
                    isWANEnabled = PlaybackConfig.getInstance().isWANMobileVideoEnabled();
                    break;
                default:
                    throw new IllegalStateException(String.format("Should not be in PlaybackEngineState with content session type %s", contentSessionType));
            }

            if (!isWANEnabled) {
                PlaybackException.PlaybackError error;
                // Streaming gets the streaming error; download and progressive playback get the
                // download error.
                switch (contentSessionType) {
                    case STREAMING:
                        error = PlaybackException.PlaybackError.PLAYBACK_CONTENT_BUFFERING_CONNECTION_RESTRICTED;
                        break;
                    case PROGRESSIVE_PLAYBACK:
                    case DOWNLOAD:
                    default:
                        error = PlaybackException.PlaybackError.DOWNLOAD_CONTENT_BUFFERING_CONNECTION_RESTRICTED;
                }

                // This case means we cannot play the video since we are restricted from using a WAN connection.
                throw new PlaybackException(error,
                        String.format("Not able to continue playback since we are restricted to playing buffered content "
                                + "and we have reached the end of the buffer - content info - %s", getContentDebugInfo()));
            }
        }
    }


    /**
     * Throws IllegalStateException unless both pending exceptions are set. Once the playhead
     * reaches the seek-from point, it enqueues one seek, clears both exceptions and returns true.
     * Otherwise it sleeps 15 ms and returns false so the caller can retry.
     */
    protected final boolean attemptToHandleStreamSeekOver() {
        Preconditions.checkState(mPendingAudioStreamSeekOverException != null && mPendingVideoStreamSeekOverException != null,
                "Pending audio and video exceptions cannot be null when this method is called.");
        if (hasPlayheadReachedSeekFromPosition()) {

            // The later seek-to position is used so both streams have data. For example, audio at
            // 10 s and video at 12 s seeks to 12 s.
            final long seekToPositionInNanoseconds = Math.max(mPendingAudioStreamSeekOverException.getSeekToPositionInNanoseconds(),
                    mPendingVideoStreamSeekOverException.getSeekToPositionInNanoseconds());
            postEvent(new RetriablePlaybackErrorEvent(
                    new TimeSpan(getPlaybackTimeInNanoseconds()), mPendingVideoStreamSeekOverException));

            DLog.warnf(String.format("Seeking triggered because of: %s"
                    , mPendingVideoStreamSeekOverException.getMessage()));

            enqueueAction(new SeekAction(new TimeSpan(seekToPositionInNanoseconds)
                    , getState(), SeekAction.SeekCause.STREAM_SEEK_OVER));

            mPendingAudioStreamSeekOverException = null;
            mPendingVideoStreamSeekOverException = null;

            return true;
        } else {
            sleep(SLEEP_TIME_MILLISECONDS);
            return false;
        }
    }

    private boolean hasPlayheadReachedSeekFromPosition() {
        // The earlier seek-from position of the two triggers the seek. For example, video at 9 s
        // and audio at 9.5 s gives 9 s.
        final long minSeekFromPositionInNanoseconds = Math.min(mPendingVideoStreamSeekOverException.getSeekFromPositionInNanoseconds(), mPendingAudioStreamSeekOverException.getSeekFromPositionInNanoseconds());
        final long currentPlayHeadInNanoseconds = getPlaybackTimeInNanoseconds();
        // The delta is negative while the playhead is still before the target; abs makes the
        // proximity test apply on either side. With a 200 ms threshold, a playhead at 8.9 s
        // against 9 s counts as caught up.
        final long deltaInNanoseconds = currentPlayHeadInNanoseconds - minSeekFromPositionInNanoseconds;


        // Not reached while the playhead is before the minimum seek-from position, farther away than the
        // proximity threshold, and the renderer does not need more samples to continue playing.
        final boolean hasPlayheadCaughtUp = Math.abs(deltaInNanoseconds) <= getSeekTriggerProximityThresholdInNanoseconds()
                || currentPlayHeadInNanoseconds >= minSeekFromPositionInNanoseconds
                || getRenderer().needsMoreSamplesToContinuePlaying();
        if (hasPlayheadCaughtUp) {
            DLog.warnf("Reached seek-over position: currentPlayHeadInNanoseconds: %s minSeekFromPositionInNanoseconds: %s deltaInNanoseconds: %s",
                    currentPlayHeadInNanoseconds,
                    minSeekFromPositionInNanoseconds,
                    Math.abs(deltaInNanoseconds));
        }
        return hasPlayheadCaughtUp;
    }

    private long getSeekTriggerProximityThresholdInNanoseconds() {
        if (seekTriggerProximityThresholdInNanoseconds == null) {
            seekTriggerProximityThresholdInNanoseconds = mPlaybackStateDependencies.getConfig().getSeekTriggerProximityThreshold().getTotalNanoSeconds();
        }
        return seekTriggerProximityThresholdInNanoseconds;
    }

    /**
     * @return Current play time of the timeline in nanoseconds.
     */
    public final long getPlaybackTimeInNanoseconds() {
        return getTimeline().getCurrentPlayTimeInNanos();
    }

    protected final void sleep() {
        sleep(DEFAULT_SLEEP_DURATION);
    }

    /**
     * An interrupt is logged and ends the sleep early; no exception reaches the caller.
     */
    protected final void sleep(final int duration) {
        try {
            Thread.sleep(duration);
        } catch (final InterruptedException exception) {
            DLog.exceptionf(exception);
        }
    }

    /**
     * Get consumption Id if available. Otherwise, return null.
     */
    @Nullable
    public String getConsumptionId() {
        // Null until a content session is set in the context, which LoadingState does in onEnter.
        final ContentSession contentSession = mPlaybackStateContext.getContentSession();

        return contentSession == null ? null : contentSession.getConsumptionId();
    }

    /**
     * @return The next state that the playback engine should transition to
     * @throws MediaException
     */
    public PlaybackState getNextState(final Action action) throws MediaException {
        // The next state depends only on the current state and the action type.
        return PlaybackStateTransitionTable.getNextState(getState(), action.getActionType());
    }

    /**
     * @return Timeout duration for updating ContentView.
     */
    public static int getUpdateContentViewRetryTimeoutMilliseconds() {
        return UPDATE_CONTENT_VIEW_RETRY_TIMEOUT_MILLISECONDS;
    }
}
