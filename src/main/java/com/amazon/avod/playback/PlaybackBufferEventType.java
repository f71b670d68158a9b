package com.amazon.avod.playback;

/**
 * Why playback is buffering.
 */
public enum PlaybackBufferEventType {
    INITIAL_LOADING,
    SEEK,
    UNEXPECTED,
    LIVE_ORIGIN_FAILOVER,
    LIVE_KEY_ROTATION
}
