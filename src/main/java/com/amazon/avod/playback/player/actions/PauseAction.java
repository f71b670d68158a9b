/*
 * Holds no data. Returning Pause from getActionType is its only behavior.
 */
package com.amazon.avod.playback.player.actions;

/**
 * Pauses playback.
 */
public class PauseAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Pause;
    }
}
