/*
 * Represents a request to play, carrying the playback state it was issued from; that state is
 * required at construction and read back through getOutgoingState.
 */
package com.amazon.avod.playback.player.actions;

import com.amazon.avod.playback.player.states.PlaybackState;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class PlayAction extends Action {

    private PlaybackState mOutgoingState;

    public PlayAction(@Nonnull final PlaybackState outgoingState) {
        // Fails fast with a NullPointerException naming outgoingState when it is null.
        mOutgoingState = Preconditions.checkNotNull(outgoingState, "outgoingState");
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Play;
    }

    @Nonnull
    public PlaybackState getOutgoingState() {
        return mOutgoingState;
    }
}
