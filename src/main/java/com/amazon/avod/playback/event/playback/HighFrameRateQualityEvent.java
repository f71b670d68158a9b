package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * A change the high frame rate evaluator made or saw in playback quality, with its description.
 */
public class HighFrameRateQualityEvent extends PlaybackEvent {
    @Nonnull private final String mDescription;

    public HighFrameRateQualityEvent(@Nonnull final TimeSpan eventTimeStamp, @Nonnull final String description) {
        super(eventTimeStamp);
        mDescription = Preconditions.checkNotNull(description, "description");
    }

    @Nonnull
    public String getDescription() {
        return mDescription;
    }
}
