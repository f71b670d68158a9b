/*
 * Marks that playback loaded at a position, with an optional consumption id; the one-argument
 * constructor sets that id to null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlaybackLoadedEvent extends PlaybackEvent {
    @Nullable private final String mConsumptionId;

    public PlaybackLoadedEvent(@Nonnull final TimeSpan eventTimeStamp, @Nullable final String consumptionId) {
        super(eventTimeStamp);
        // The session id is left null by the base constructor.
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    public PlaybackLoadedEvent(@Nonnull final TimeSpan eventTimeStamp) {
        this(eventTimeStamp, null);
    }
}
