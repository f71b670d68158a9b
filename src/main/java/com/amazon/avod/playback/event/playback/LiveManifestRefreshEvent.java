/*
 * Describes a live manifest refresh as a playback event: the target time, the seek action to
 * apply, how long the manifest took to load, and whether the position lies in a cached region.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.player.actions.SeekAction;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class LiveManifestRefreshEvent extends PlaybackEvent {
    @Nonnull private final TimeSpan mTargetTime;
    @Nonnull private final SeekAction mSeekAction;
    @Nonnull private final TimeSpan mTimeToLoadManifest;
    private final boolean mIsInCachedRegion;

    public LiveManifestRefreshEvent(@Nonnull final TimeSpan eventTimeStamp, @Nonnull final TimeSpan targetTime, @Nonnull final SeekAction seekAction, @Nonnull final TimeSpan timeToLoadManifest, final boolean isInCachedRegion) {
        super(eventTimeStamp);
        // The three fields are checked in order, so a null target time throws before the seek
        // action or load time is looked at. The event timestamp was already checked by the base
        // constructor.
        mTargetTime = Preconditions.checkNotNull(targetTime, "targetTime");
        mSeekAction = Preconditions.checkNotNull(seekAction, "seekAction");
        mTimeToLoadManifest = Preconditions.checkNotNull(timeToLoadManifest, "timeToLoadManifest");
        mIsInCachedRegion = isInCachedRegion;
    }

    @Nonnull
    public TimeSpan getTargetTime() {
        return mTargetTime;
    }

    @Nonnull
    public SeekAction getSeekAction() {
        return mSeekAction;
    }

    @Nonnull
    public TimeSpan getTimeToLoadManifest() {
        return mTimeToLoadManifest;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
