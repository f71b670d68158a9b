package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * The manifest was refreshed at this time.
 */
public class ManifestRefreshDataPoint extends DataPoint {
    public ManifestRefreshDataPoint(@Nonnull final TimeSpan timeStamp) {
        super(timeStamp);
    }
}
