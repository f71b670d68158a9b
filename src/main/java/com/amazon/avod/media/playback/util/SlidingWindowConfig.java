package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * The window length and event-count threshold of a {@link SlidingWindowEventTracker}.
 */
public interface SlidingWindowConfig {
    @Nonnull
    TimeSpan getSlidingWindowLength();

    int getSlidingWindowThreshold();
}
