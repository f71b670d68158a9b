package com.amazon.avod.media.playback.state;

/**
 * Marks the types of the states a player state machine moves through.
 */
public interface PlayerStateType {
}
