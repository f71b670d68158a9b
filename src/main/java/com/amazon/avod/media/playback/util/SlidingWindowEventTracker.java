package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * Counts the events of a sliding window: the events recorded within the window length before now.
 * Older events drop out whenever the count is read. Thread-safe.
 */
public class SlidingWindowEventTracker {
    private final Deque<TimeSpan> mEventTimes = new ArrayDeque<>();
    private final TimeSpan mWindowLength;
    private final int mThreshold;

    public SlidingWindowEventTracker(@Nonnull final TimeSpan windowLength, final int threshold) {
        mWindowLength = Preconditions.checkNotNull(windowLength, "windowLength");
        mThreshold = threshold;
    }

    public SlidingWindowEventTracker(@Nonnull final SlidingWindowConfig config) {
        this(config.getSlidingWindowLength(), config.getSlidingWindowThreshold());
    }

    /**
     * Records an event that happened at the given time (as {@link TimeSpan#now()} gives it).
     */
    public synchronized void recordEvent(@Nonnull final TimeSpan eventTime) {
        mEventTimes.addLast(Preconditions.checkNotNull(eventTime, "eventTime"));
    }

    /**
     * @return the number of events within the window, [now - window length, now]
     */
    public synchronized int getEventCount() {
        final TimeSpan windowStart = TimeSpan.difference(TimeSpan.now(), mWindowLength);
        mEventTimes.removeIf(eventTime -> !eventTime.greaterThanEquals(windowStart));
        return mEventTimes.size();
    }

    public boolean isEventCountGreaterThanOrEqualToThreshold() {
        return getEventCount() >= mThreshold;
    }

    public synchronized void purgeAllRecords() {
        mEventTimes.clear();
    }
}
