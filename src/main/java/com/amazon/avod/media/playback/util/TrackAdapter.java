package com.amazon.avod.media.playback.util;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Adapts the samples of one track type from their packaged form into the form a platform decoder
 * takes.
 */
public interface TrackAdapter {
    /**
     * Writes the adapted sample into destination and records the outcome (an error, or null for
     * success, and the sizes involved) in adaptionStatus.
     */
    void writeAdaptedSample(@Nonnull ByteBuffer src, @Nonnull ByteBuffer destination, long expectedSize,
            TrackAdaptionStatus adaptionStatus);

    /**
     * Writes the adapted sample into the circular destination.
     *
     * @return the number of bytes written, or 0 if the sample could not be written
     */
    long writeAdaptedSample(@Nonnull ByteBuffer src, @Nonnull CircularByteBuffer destination, long expectedSize);
}
