package com.amazon.video.sdk.avod.playbackclient.trickplay;

/**
 * How the playhead moves: played at normal speed, or moved by the user through fast forward,
 * rewind or dragging the seek bar.
 */
public enum Mode {
    PLAYBACK,
    FAST_FORWARD,
    REWIND,
    SCRUB
}
