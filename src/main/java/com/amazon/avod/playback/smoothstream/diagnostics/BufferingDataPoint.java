package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * The playback started buffering at this time.
 */
public class BufferingDataPoint extends DataPoint {
    public BufferingDataPoint(@Nonnull final TimeSpan timeStamp) {
        super(timeStamp);
    }
}
