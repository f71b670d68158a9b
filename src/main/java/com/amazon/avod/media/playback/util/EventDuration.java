package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One tracked event: when it started and, once ended, when it ended.
 */
public class EventDuration {
    private final TimeSpan mStartTime;
    private TimeSpan mEndTime;

    public EventDuration(@Nonnull final TimeSpan startTime) {
        mStartTime = Preconditions.checkNotNull(startTime, "startTime");
    }

    public void end(@Nonnull final TimeSpan endTime) {
        mEndTime = Preconditions.checkNotNull(endTime, "endTime");
    }

    @Nonnull
    public TimeSpan getStartTime() {
        return mStartTime;
    }

    /**
     * @return the end time, or null while the event is still in progress
     */
    public TimeSpan getEndTime() {
        return mEndTime;
    }

    /**
     * @return from the start to the end, or to now while the event is still in progress
     */
    @Nonnull
    public TimeSpan getDuration() {
        return TimeSpan.difference(mEndTime != null ? mEndTime : TimeSpan.now(), mStartTime);
    }
}
