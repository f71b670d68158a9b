/*
 * Callbacks for the load, play, pause and completion of ad playback.
 */
package com.amazon.avod.playback;

public interface PlaybackAdStateChangeListener {
    void onAdPlaybackLoaded();

    void onAdPlaybackPlaying();

    void onAdPlaybackPaused();

    void onAdPlaybackCompleted();
}
