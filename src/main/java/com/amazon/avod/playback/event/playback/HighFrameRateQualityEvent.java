package com.amazon.avod.playback.event.playback;

import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class HighFrameRateQualityEvent {
    @Nonnull private final String mDescription;

    public HighFrameRateQualityEvent(@Nonnull final String description) {
        mDescription = Preconditions.checkNotNull(description, "description");
    }

    @Nonnull
    public String getDescription() {
        return mDescription;
    }
}
