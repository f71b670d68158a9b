package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;

/**
 * This state should only be entered if there is an unrecoverable error and playback must stop.
 * It only waits for the next action.
 */
public class ErrorState extends PlaybackEngineState {
    /**
     * Only constructor, use during construction of PEI from outside the framework
     */
    public ErrorState(final PlaybackStateDependencies playbackStateDependencies,
            final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Error;
    }

    /**
     * Entering and leaving have no side effects in this state.
     */
    @Override
    public void onEnter(final Action action) {

    }

    @Override
    public void onExecute() {
        // Does no work and only blocks until another action arrives.
        waitForNextAction();
    }

    @Override
    public void onExit() {

    }

}
