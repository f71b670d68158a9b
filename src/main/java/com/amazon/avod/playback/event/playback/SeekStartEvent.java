/*
 * Marks the start of a seek. The event is stamped with its timestamp, holds the target time, and
 * notes whether the region is cached.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class SeekStartEvent extends PlaybackEvent {
    @Nonnull private final TimeSpan mTargetTime;
    private final boolean mIsInCachedRegion;

    public SeekStartEvent(@Nonnull final TimeSpan eventTimeStamp, @Nonnull final TimeSpan targetTime, final boolean isInCachedRegion) {
        super(eventTimeStamp);
        // A null target time throws NullPointerException; the session id stays null.
        mTargetTime = Preconditions.checkNotNull(targetTime, "targetTime");
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getTargetTime() {
        return mTargetTime;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
