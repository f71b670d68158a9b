package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * A video fragment of the given bitrate failed to download at this time.
 */
public class ErrorDataPoint extends DataPoint {
    private final int mBitrate;

    public ErrorDataPoint(@Nonnull final TimeSpan timeStamp, final int bitrate) {
        super(timeStamp);
        mBitrate = bitrate;
    }
}
