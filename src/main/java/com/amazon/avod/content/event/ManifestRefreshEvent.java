/*
 * Records one live manifest refresh for a content and session type with the time stamp the caller
 * passes; all three values are required and checked for null when the event is built.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * Posted when a live manifest was refreshed, stamped with the player timeline at that moment.
 */
public class ManifestRefreshEvent extends ContentEventBase {
    @Nonnull private final TimeSpan mEventTimeStamp;

    public ManifestRefreshEvent(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType, @Nonnull final TimeSpan eventTimeStamp) {
        super(content, sessionType);
        mEventTimeStamp = Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
    }

    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }
}
