/*
 * Marks the end of a seek and where playback ended up, with whether that end lies in a cached
 * region.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class SeekEndEvent extends PlaybackEvent {
    @Nonnull private final TimeSpan mEndTime;
    private final boolean mIsInCachedRegion;

    public SeekEndEvent(@Nonnull final TimeSpan targetTime, @Nonnull final TimeSpan endTime, final boolean isInCachedRegion) {
        // The seek target, not the end time, becomes the event timestamp, so getEventTimeStamp
        // returns the target and getEndTime the actual end.
        super(targetTime);
        mEndTime = Preconditions.checkNotNull(endTime, "endTime");
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getEndTime() {
        return mEndTime;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
