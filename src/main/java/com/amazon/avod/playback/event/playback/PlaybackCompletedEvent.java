/*
 * Marks the end of playback at a position, with whether the end came from closing the player and
 * the optional content session context.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackCompletedEvent extends PlaybackEvent {
    private final boolean mIsPlayerCloseDriven;
    @Nullable private final ContentSessionContext mContext;

    public PlaybackCompletedEvent(@Nonnull final TimeSpan eventTimeStamp, final boolean isPlayerCloseDriven, @Nullable final ContentSessionContext context) {
        super(eventTimeStamp);
        mIsPlayerCloseDriven = isPlayerCloseDriven;
        mContext = context;
    }

    public boolean isPlayerCloseDriven() {
        return mIsPlayerCloseDriven;
    }

    @Nullable
    public ContentSessionContext getContext() {
        return mContext;
    }

    /**
     * Shorthand for a completion that was not close-driven and has no context, the same as passing
     * false and null.
     */
    public PlaybackCompletedEvent(@Nonnull final TimeSpan eventTimeStamp) {
        this(eventTimeStamp, false, null);
    }
}
