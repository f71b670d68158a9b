package com.amazon.avod.sdk.playback;

/**
 * Receives the playback state changes of the Amazon Instant Video app, on the main thread.
 */
public interface PlaybackStateEventListener {
    /**
     * @param playbackState the new state as named by the app
     * @param asin the title playing, or null if the app did not say
     * @param positionMillis the playback position
     * @param durationMillis the length of the title
     */
    void onPlaybackStateChange(String playbackState, String asin, long positionMillis, long durationMillis);
}
