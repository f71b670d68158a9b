package com.amazon.video.sdk.avod.playbackclient.control;

import com.amazon.video.sdk.avod.playbackclient.trickplay.Mode;

/**
 * Told when the user moves the playhead (fast forward, rewind, drag), when the way it moves
 * changes and when the playback speed changes.
 */
public interface PlaybackProgressEventListener {
    void onProgressChanged();

    void onModeChanged(Mode previous, Mode current);

    void onSpeedChanged(boolean previousIsPaused, int previousPlaybackRate, int playbackRate);
}
