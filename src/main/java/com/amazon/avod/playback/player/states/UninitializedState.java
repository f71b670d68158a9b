/*
 * Initial player state before initialization: it reports Uninitialized and does nothing on enter,
 * execute or exit.
 */
package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.threading.Tickers;

import javax.annotation.Nonnull;

/**
 * The playback state of the player before it has been initialized.
 */
public class UninitializedState extends PlaybackEngineState {

    public UninitializedState(@Nonnull final PlaybackStateDependencies playbackStateDependencies,
            @Nonnull final PlaybackStateContext playbackStateContext) {
        super(playbackStateDependencies, playbackStateContext, Tickers.androidTicker());
    }

    @Override
    @Nonnull
    public PlaybackState getState() {
        return PlaybackState.Uninitialized;
    }

    @Override
    public void onExecute() {
    }

    /**
     * Accepts any action and keeps no state, so entering here has no side effects.
     */
    @Override
    public void onEnter(@Nonnull final Action action) {
    }

    @Override
    public void onExit() {
    }

}
