package com.amazon.avod.perf;

import javax.annotation.Nonnull;

/**
 * Extras for the playback performance markers.
 */
public final class PlaybackExtras {
    private PlaybackExtras() {
    }

    /**
     * An extra carrying the details of a time-to-first-frame event, for example the state of the
     * cache record the playback starts from.
     */
    @Nonnull
    public static Extra newPlaybackTTFFExtra(@Nonnull final String details) {
        return new Extra(String.format("PLAYBACK_TTFF: %s", details));
    }
}
