/*
 * Marks the initial loading of playback and adds an optional consumption id. It hands its own
 * session id to the base class, so getPlaybackSessionId returns what the caller supplied.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InitialLoadingEvent extends PlaybackEvent {
    @Nullable private final String mConsumptionId;

    public InitialLoadingEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String playbackSessionId, @Nullable final String consumptionId) {
        super(eventTimeStamp, playbackSessionId);
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }
}
