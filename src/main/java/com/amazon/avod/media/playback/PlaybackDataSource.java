package com.amazon.avod.media.playback;

/**
 * Where the media of a playback comes from.
 */
public enum PlaybackDataSource {
    STREAMING,
    DOWNLOADED,
    PARTIALLY_CACHED,
    FULLY_CACHED,
    FULLY_CACHED_NO_AUDIO,
    SESSION_PRESTARTED,
    FULLY_CACHED_SESSION_PRESTARTED
}
