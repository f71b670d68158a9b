package com.amazon.video.sdk.avod.playbackclient.control;

/**
 * Told where a fast forward or rewind ended.
 */
public interface PlaybackSpeedScrubResultListener {
    void onSpeedScrubFinished(long positionMillis);
}
