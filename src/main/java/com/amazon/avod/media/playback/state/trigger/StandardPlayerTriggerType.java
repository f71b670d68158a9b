package com.amazon.avod.media.playback.state.trigger;

/**
 * The triggers every player understands.
 */
public enum StandardPlayerTriggerType implements PlayerTriggerType {
    PREPARE,
    PREPARED,
    PLAY,
    PAUSE,
    SEEK,
    COMPLETED,
    ERROR,
    SHUTDOWN
}
