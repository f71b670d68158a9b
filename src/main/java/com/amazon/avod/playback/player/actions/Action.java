package com.amazon.avod.playback.player.actions;

/**
 * An action queued on the playback state machine; its type picks the state it leads to.
 */
public abstract class Action {
    public abstract ActionType getActionType();
}
