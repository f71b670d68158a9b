package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the events that the playback engine posts on its transport, stamped with the playback position they happened at.
 */
public abstract class PlaybackEvent {
    @Nonnull private final TimeSpan mEventTimeStamp;
    @Nullable private final String mPlaybackSessionId;

    public PlaybackEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String playbackSessionId) {
        mEventTimeStamp = Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
        mPlaybackSessionId = playbackSessionId;
    }

    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }

    @Nullable
    public String getPlaybackSessionId() {
        return mPlaybackSessionId;
    }

    public PlaybackEvent(@Nonnull final TimeSpan eventTimeStamp) {
        this(eventTimeStamp, null);
    }
}
