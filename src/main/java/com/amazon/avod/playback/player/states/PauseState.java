/*
 * Holds playback paused. Entering pauses the renderer, then posts and reports a PauseEvent stamped
 * with the current play time. Each onExecute keeps forwarding samples to the renderer while
 * paused, and blocks on the action queue only once the renderer needs no more samples or its
 * buffer is full.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.player.RendererSampleReceiver.ForwardSampleReturnCode;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

public class PauseState extends PlaybackEngineState {

    public PauseState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Paused;
    }

    @Override
    public void onEnter(@Nonnull final Action action) throws MediaException {
        getRenderer().pause();
        // Converts nanoseconds to milliseconds by integer division; for example, 2,500,000,000 ns
        // logs 2500.
        DLog.logf("Entering pause state current time (ms): %d", getPlaybackTimeInNanoseconds() / NANOSECONDS_IN_A_MILLISECOND);
        final PauseEvent pauseEvent = new PauseEvent(new TimeSpan(getPlaybackTimeInNanoseconds()));
        postEvent(pauseEvent);
        getPlaybackEventReporter().handlePauseEvent(pauseEvent);
    }

    @Override
    public void onExecute() throws MediaException {
        final ForwardSampleReturnCode result = forwardSampleToRenderer();
        // forwardSampleToRenderer has already recorded the seek-over as pending, so this returns
        // at once without waiting for an action.
        if (result == ForwardSampleReturnCode.STREAM_SEEK_OVER_EXCEPTION) {
            return;
        }
        // Any other return code also returns without waiting, so the next onExecute forwards
        // another sample right away.
        if (result == ForwardSampleReturnCode.NO_SAMPLES_NEEDED
                || result == ForwardSampleReturnCode.RENDERER_BUFFER_FULL) {
            waitForNextAction();
        }
    }

    @Override
    public void onExit() {
        // Do nothing
    }
}
