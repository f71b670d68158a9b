package com.amazon.avod.playback.player.states;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.RetriablePlaybackErrorEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class serves as a base state for any states that need to provide capabilities for
 * buffering. For example, the BufferingState allows for base updates to happen during buffering
 * and it allows for an outgoing state to be queued up such that once playback is ready to continue
 * the correct state is applied.
 */
public abstract class BufferingBaseState extends PlaybackEngineState {

    // How often to log a message stating that we are still waiting for content (in ms)
    private static final int LOG_INTERVAL_MILLISECONDS = 10 * 1000;
    /**
     * Pause between polls while waiting, so onExecute does not spin while content is not ready.
     */
    private static final int SLEEP_TIME_MILLISECONDS = 15;

    // The action to occur once the player can exit the buffering/waiting state
    private Action mOutgoingAction = null;
    // Used to measure how long playback is waiting, for logging purposes
    private final Stopwatch mLoggingStopwatch;
    /**
     * Keeps the end-of-stream retriable error to at most one post per entry into this state;
     * onEnter clears it.
     */
    private boolean mIsEndOfStreamErrorReported;

    protected BufferingBaseState(
            final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext,
            final Ticker ticker) {
        super(playbackStateDependencies, playbackStateContext, ticker);
        mLoggingStopwatch = Stopwatch.createUnstarted(ticker);
    }

    protected abstract boolean isContentReadyToWatch();

    /**
     * Sends an appropriate buffer status event.
     *
     * @param chunkIndex An estimate of the buffering progress, between 0.0 and 1.0.
     */
    protected abstract void sendBufferStatusEvents(final float chunkIndex);

    /**
     * Extending states that override this should call the super method.
     */
    @Override
    public void onEnter(final Action incomingAction) throws MediaException {
        // Restart on every entry so the first "still waiting" log comes LOG_INTERVAL_MILLISECONDS
        // (10 s) after entering, not after an earlier visit.
        mLoggingStopwatch.reset().start();
        mIsEndOfStreamErrorReported = false;
    }

    @Override
    public void onExecute() throws MediaException {
        // With a pending seek-over on both audio and video, try to handle it. If that returns
        // false, act as if ready so the deferred action is replayed. No sample is forwarded on
        // this pass either way.
        if ((mPendingAudioStreamSeekOverException != null) && (mPendingVideoStreamSeekOverException != null)) {
            if (!attemptToHandleStreamSeekOver()) {
                handleReadyToWatch();
            }
            return;
        }

        final RendererSampleReceiver.ForwardSampleReturnCode returnCode = forwardSampleToRenderer();
        // A seek-over came up while forwarding, so this pass skips the readiness checks and the
        // waiting sleep.
        if (RendererSampleReceiver.ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION == returnCode) {
            return;
        }

        if (isRendererAndContentReadyToWatch()) {
            handleReadyToWatch();
        } else {
            // SUCCESS while not ready means a sample was forwarded, so poll again at once, without
            // sleeping or posting a 0% status.
            if (RendererSampleReceiver.ForwardSampleReturnCode.SUCCESS != returnCode) {
                // NO_SAMPLES_AVAILABLE before content is ready means the stream ran out first.
                // Report it only once per entry rather than on every poll.
                if (!mIsEndOfStreamErrorReported
                        && (RendererSampleReceiver.ForwardSampleReturnCode.NO_SAMPLES_AVAILABLE == returnCode)) {
                    DLog.warnf("Reached end-of-stream without content being ready to watch!  "
                            + "This may be indicative of an infinite spinner state");
                    postEvent(new RetriablePlaybackErrorEvent(TimeSpan.now(), new PlaybackException(
                            "Reached end-of-stream without content being ready to watch!  "
                            + "This may be indicative of an infinite spinner state")));
                    mIsEndOfStreamErrorReported = true;
                }

                // While content is still buffering, make sure the data connection is up when playback is
                // restricted to buffered content, content view updates are not awaited, or downloads failed.
                if ((RendererSampleReceiver.ForwardSampleReturnCode.CONTENT_BUFFERING == returnCode) && !isContentReadyToWatch()){
                    if (mPlaybackStateContext.getContentSession().getContext().getState()
                                    .isPlaybackRestrictedToBufferedContent()
                            || !waitForContentViewUpdates()
                            || hasDownloadErrors()) {
                        ensureDataConnection();
                    }
                }

                handleWaiting();
            }
        }
    }

    @Override
    public void onExit() throws MediaException {
        mLoggingStopwatch.stop();

    }

    /**
     * Returns whether both the renderer and the content are ready for playback, periodically
     * logging that playback is still waiting.
     */
    private boolean isRendererAndContentReadyToWatch() {
        final boolean needsMoreSamplesToStartPlaying =
                getRenderer().needsMoreSamplesToStartPlaying();

        final boolean contentReadyToWatch = isContentReadyToWatch();
        // Logging restarts the stopwatch, so the message repeats at most every 10 s while waiting.
        if (mLoggingStopwatch.elapsed(TimeUnit.MILLISECONDS) >= LOG_INTERVAL_MILLISECONDS) {
            final String reportMessage =
                    String.format("Still waiting in state %s (outgoing action %s, ); %s",
                            this.getClass().getSimpleName(),
                            (mOutgoingAction != null) ? mOutgoingAction.getActionType() : "none",
                                    getBufferingAnalysis());
            DLog.logf(reportMessage);
            mLoggingStopwatch.reset().start();
        }
        return !(needsMoreSamplesToStartPlaying || !contentReadyToWatch);
    }

    protected void handleReadyToWatch() {
        // Report a full buffer, then replay the deferred action. With no deferred action, the
        // state stays where it is.
        sendBufferStatusEvents(1.0f);
        final Action outgoingAction = getOutgoingAction();
        if (outgoingAction != null) {
            enqueueAction(outgoingAction);
        }
    }

    /**
     * Do not override this unless your wait does not require sleep or the buffer updates!
     */
    protected void handleWaiting() {
        sendBufferStatusEvents(0.0f);
        sleep(SLEEP_TIME_MILLISECONDS);
    }

    @Override
    public PlaybackState getNextState(final Action action) throws MediaException {
        final PlaybackState desiredState = super.getNextState(action);

        // A seek while buffering goes to the subclass whether or not content is ready; the
        // subclass decides where playback lands.
        if (action.getActionType() == ActionType.Seek) {
            Preconditions.checkState((action instanceof SeekAction), "Only SeekAction should have an ActionType of Seek.");
            final Action outgoingAction = getOutgoingAction();
            final Object outgoingType =
                    (outgoingAction != null) ? outgoingAction.getActionType() : "(null)";
            DLog.logf("Seek within seek/buffer, outgoing action is %s", outgoingType);
            return handleSeekAction((SeekAction)action, desiredState);
        // If the incoming action leads to a state other than Shutdown and playback isn't ready to watch,
        // do not go to the desired state until it is.
        } else if ((desiredState != null) && (desiredState != PlaybackState.Shutdown) && !isRendererAndContentReadyToWatch()) {
            DLog.logf("Not ready to leave %s yet - Updating outgoing action to %s",
                    this.getClass().getSimpleName(), action.getActionType());
            setOutgoingAction(action);
            return null;
        } else {
            return desiredState;
        }
    }

    protected abstract PlaybackState handleSeekAction(final SeekAction action,
        final PlaybackState desiredState) throws MediaException;

    protected void setOutgoingAction(final Action outgoingAction) {
        mOutgoingAction = outgoingAction;
    }

    protected Action getOutgoingAction() {
        return mOutgoingAction;
    }

    /**
     * Given a time span, will snap to the closest media time window boundary (this may be the given time
     * span itself).
     */
    protected TimeSpan resolveToTimeWindowBoundary(final TimeSpan timeSpan, final boolean isPositionForwards)
            throws ContentException {
        final ContentSession contentSession = mPlaybackStateContext.getContentSession();
        // Fails at once with a message naming the missing object.
        Preconditions.checkNotNull(contentSession, "mPlaybackStateContext.getContentSession()");
        final ContentSessionContext contentSessionContext = contentSession.getContext();
        Preconditions.checkNotNull(contentSessionContext, "contentSession.getContext()");
        // The lookup works in nanoseconds. The TimeSpan is converted in, and the result is wrapped
        // back as nanoseconds.
        final long boundary = contentSessionContext.getState().resolveToMediaTimeWindowBoundary(
                timeSpan.getTotalNanoSeconds(), isPositionForwards);
        return new TimeSpan(boundary);
    }

    /**
     * For debugging use: returns an analysis of the current buffering state as a JSON string,
     * or an empty string if it cannot be formatted.
     */
    @Nonnull
    public String getBufferingAnalysis() {
        final PlaybackSessionProtocol protocol = this.getPlaybackSessionProtocol();

        // Without a protocol, content positions read as 0, so the buffer durations below become
        // the negated player position.
        final long contentVideoNanos = (protocol == null) ? 0 : protocol.getLastAvailablePositionInNanos(StreamType.VIDEO);
        final long contentAudioNanos = (protocol == null) ? 0 : protocol.getLastAvailablePositionInNanos(StreamType.AUDIO);

        final long playerVideoNanos =
                getRenderer().getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE);
        final long playerAudioNanos =
                getRenderer().getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE);
        try {
            final JSONObject analysis = new JSONObject();
            analysis.put("playHeadNanos", getPlaybackTimeInNanoseconds());
            analysis.put("rendererStall", getRenderer().needsMoreSamplesToStartPlaying());
            analysis.put("contentReady", isContentReadyToWatch());

            final JSONObject availBufferMillis = new JSONObject();
            // Buffer ahead per stream is the last available content position minus the last
            // timestamp given to the renderer. For example, content 12,000,000,000 ns and player
            // 10,500,000,000 ns give 1500 ms.
            availBufferMillis.put("video", getDurationMillis(playerVideoNanos, contentVideoNanos));
            availBufferMillis.put("audio", getDurationMillis(playerAudioNanos, contentAudioNanos));
            analysis.put("availBufferMillis", availBufferMillis);

            final JSONObject videoTimeNanos = new JSONObject();
            videoTimeNanos.put("content", contentVideoNanos);
            videoTimeNanos.put("player", playerVideoNanos);
            analysis.put("videoTimeNanos", videoTimeNanos);

            final JSONObject audioTimeNanos = new JSONObject();
            audioTimeNanos.put("content", contentAudioNanos);
            audioTimeNanos.put("player", playerAudioNanos);
            analysis.put("audioTimeNanos", audioTimeNanos);

            return analysis.toString();
        } catch (final JSONException e) {
            DLog.exceptionf(e, "unable to format buffering analysis information");
            // Returns an empty string on failure so callers that log it still get a non-null
            // value.
            return "";
        }
    }

    /**
     * Integer division truncates toward zero, and a negative difference stays negative: -1,500,000
     * ns gives -1 ms.
     */
    private long getDurationMillis(final long startNanos, final long endNanos) {
        return TimeUnit.NANOSECONDS.toMillis(endNanos - startNanos);
    }

}
