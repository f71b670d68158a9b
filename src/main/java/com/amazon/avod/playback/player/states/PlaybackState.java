package com.amazon.avod.playback.player.states;

/**
 * The states of the playback engine's state machine.
 */
public enum PlaybackState {
    Uninitialized,
    Initializing,
    Loading,
    Launching,
    Playing,
    Paused,
    Buffering,
    Seeking,
    Shutdown,
    Error
}
