package com.amazon.avod.playback.player.actions;

/**
 * Moves a playing engine into buffering.
 */
public class BufferAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Buffer;
    }
}
