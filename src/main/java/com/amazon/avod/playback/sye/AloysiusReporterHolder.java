/*
 * Stores the media event reporters, which are supplied after construction. Reading them before
 * setMediaEventReporters has run fails with an IllegalStateException, and passing null to the
 * setter fails with a NullPointerException.
 */
package com.amazon.avod.playback.sye;

import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A holder for {@link PlaybackMediaEventReporters}.
 */
class AloysiusReporterHolder {
    /**
     * Null until the setter runs; a later call to the setter replaces the stored value.
     */
    private PlaybackMediaEventReporters mMediaEventReporters;

    @Nonnull
    PlaybackMediaEventReporters getMediaEventReporters() {
        Preconditions.checkState(mMediaEventReporters != null, "calling before reporter is set");
        return mMediaEventReporters;
    }

    void setMediaEventReporters(@Nonnull final PlaybackMediaEventReporters mediaEventReporters) {
        mMediaEventReporters = Preconditions.checkNotNull(mediaEventReporters, "mediaEventReporters");
    }
}
