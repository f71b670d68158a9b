package com.amazon.avod.media.playback.state.trigger;

/**
 * Marks the types of the triggers that move a player state machine.
 */
public interface PlayerTriggerType {
}
