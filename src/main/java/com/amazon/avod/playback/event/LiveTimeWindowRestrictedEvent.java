/*
 * Holds one duration in milliseconds, fixed at construction; with no range check, zero or negative
 * values pass through.
 */
package com.amazon.avod.playback.event;

public class LiveTimeWindowRestrictedEvent {
    private final long mDurationMillis;

    public LiveTimeWindowRestrictedEvent(final long durationMillis) {
        mDurationMillis = durationMillis;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }
}
