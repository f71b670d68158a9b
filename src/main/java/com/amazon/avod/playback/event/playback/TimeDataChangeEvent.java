/*
 * Holds one playback position, fixed at construction. Unlike the events around it, it extends
 * nothing and has no timestamp.
 */
package com.amazon.avod.playback.event.playback;

public class TimeDataChangeEvent {
    private final long mPlaybackCurrentPosition;

    public TimeDataChangeEvent(final long playbackCurrentPosition) {
        mPlaybackCurrentPosition = playbackCurrentPosition;
    }

    public long getPlaybackCurrentPosition() {
        return mPlaybackCurrentPosition;
    }
}
