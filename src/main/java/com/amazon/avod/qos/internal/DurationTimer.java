package com.amazon.avod.qos.internal;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Measures the time from a start time to later points in time. Until a start time is set, it
 * counts from {@link TimeSpan#ZERO}.
 */
public class DurationTimer {
    private TimeSpan mStartTime = TimeSpan.ZERO;

    public void setStartTime(@Nonnull final TimeSpan startTime) {
        mStartTime = Preconditions.checkNotNull(startTime, "startTime");
    }

    @Nonnull
    public TimeSpan elapsedUntil(@Nonnull final TimeSpan time) {
        return TimeSpan.difference(Preconditions.checkNotNull(time, "time"), mStartTime);
    }

    public long elapsedMillisUntil(@Nonnull final TimeSpan time) {
        return elapsedUntil(time).getTotalMilliseconds();
    }
}
