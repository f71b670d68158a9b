package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * The user interactions the playback engine reports to Aloysius.
 */
public interface AloysiusInteractionReporterInterface {
    void reportSeekEvent(@Nonnull TimeSpan seekStartLocation, @Nonnull TimeSpan seekLocation);

    void reportNextEvent();
}
