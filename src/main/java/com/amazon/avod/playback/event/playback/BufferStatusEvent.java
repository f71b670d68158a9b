/*
 * Reports buffering progress at a playback position, plus whether the position was in a cached
 * region before and whether it is in one now.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class BufferStatusEvent extends PlaybackEvent {
    /**
     * Stored as given; nothing clamps it, so values outside 0 to 100 pass through unchanged.
     */
    private final float mProgressPercent;
    private final boolean mWasInCachedRegion;
    private final boolean mIsNowInCachedRegion;

    public BufferStatusEvent(@Nonnull final TimeSpan eventTimeStamp, final float progressPercent, final boolean wasInCachedRegion, final boolean isNowInCachedRegion) {
        super(eventTimeStamp);
        mProgressPercent = progressPercent;
        mWasInCachedRegion = wasInCachedRegion;
        mIsNowInCachedRegion = isNowInCachedRegion;
    }

    public float getProgressPercent() {
        return mProgressPercent;
    }

    public boolean wasInCachedRegion() {
        return mWasInCachedRegion;
    }

    public boolean isNowInCachedRegion() {
        return mIsNowInCachedRegion;
    }
}
