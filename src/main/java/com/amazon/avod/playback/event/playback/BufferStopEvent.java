/*
 * Marks the end of buffering at a playback position and notes whether that position lies in a
 * cached region; the session id stays null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class BufferStopEvent extends PlaybackEvent {
    private final boolean mIsInCachedRegion;

    public BufferStopEvent(@Nonnull final TimeSpan eventTimeStamp, final boolean isInCachedRegion) {
        super(eventTimeStamp);
        mIsInCachedRegion = isInCachedRegion;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }
}
