/*
 * Reports progress during a seek. It pairs the target with the current seek position, and records
 * whether playback was in a cached region before and whether it is in one now.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class SeekUpdateEvent extends PlaybackEvent {
    @Nonnull private final TimeSpan mTargetTime;
    private final boolean mWasInCachedRegion;
    @Nonnull private final TimeSpan mSeekPosition;
    private final boolean mIsNowInCachedRegion;

    public SeekUpdateEvent(@Nonnull final TimeSpan eventTimeStamp, @Nonnull final TimeSpan targetTime, final boolean wasInCachedRegion, @Nonnull final TimeSpan seekPosition, final boolean isNowInCachedRegion) {
        super(eventTimeStamp);
        // Target time and seek position are null-checked in that order and throw
        // NullPointerException when missing. Nothing ties the position to the target, so the
        // caller works out how far the seek has come; for example, a target of 120 s and a
        // position of 90 s leave 30 s to go.
        mTargetTime = Preconditions.checkNotNull(targetTime, "targetTime");
        mWasInCachedRegion = wasInCachedRegion;
        mSeekPosition = Preconditions.checkNotNull(seekPosition, "seekPosition");
        mIsNowInCachedRegion = isNowInCachedRegion;
    }

    @Nonnull
    public TimeSpan getTargetTime() {
        return mTargetTime;
    }

    public boolean wasInCachedRegion() {
        return mWasInCachedRegion;
    }

    @Nonnull
    public TimeSpan getSeekPosition() {
        return mSeekPosition;
    }

    public boolean isNowInCachedRegion() {
        return mIsNowInCachedRegion;
    }
}
