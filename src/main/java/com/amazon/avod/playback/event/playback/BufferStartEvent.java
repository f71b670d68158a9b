/*
 * Marks the start of buffering at a playback position. It notes whether that position lies in a
 * cached region and may hold a text analysis of the buffering, or null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BufferStartEvent extends PlaybackEvent {
    private final boolean mIsInCachedRegion;
    @Nullable private final String mBufferingAnalysis;

    public BufferStartEvent(@Nonnull final TimeSpan eventTimeStamp, final boolean isInCachedRegion, @Nullable final String bufferingAnalysis) {
        // The session id is left null by the one-argument base constructor.
        super(eventTimeStamp);
        mIsInCachedRegion = isInCachedRegion;
        mBufferingAnalysis = bufferingAnalysis;
    }

    public boolean isInCachedRegion() {
        return mIsInCachedRegion;
    }

    @Nullable
    public String getBufferingAnalysis() {
        return mBufferingAnalysis;
    }
}
