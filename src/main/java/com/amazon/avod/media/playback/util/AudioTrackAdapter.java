package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Specific implementation for adapting audio track sample types.
 */
public class AudioTrackAdapter implements TrackAdapter {

    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final ByteBuffer destination,
      final long expectedSize, final TrackAdaptionStatus adaptionStatus) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        // Copies the smaller of what src holds and what was asked for. For example, 1000 remaining
        // with 4096 expected gives 1000. The int cast cannot overflow because the result is at
        // most src.remaining().
        final int expectedSizeInt = (int)Math.min(src.remaining(), expectedSize);
        if (expectedSizeInt > destination.capacity()) {
            // Nothing is written on this path, and 0 bytes are reported as copied.
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL,
                    0,
                    -1,
                    src.remaining(),
                    destination.remaining(),
                    -1);
            return;
        }

        //Setting limit is important due to certain assertion in ByteBuffer.put(ByteBuffer) method
        //as per the documentation for ByteBuffer.
        ((Buffer) src).limit(src.position() + expectedSizeInt);
        destination.put(src);

        // A null error marks success. After put, src.remaining() is normally 0 because its limit
        // was cut to the copy length.
        adaptionStatus.set(null,
                expectedSizeInt,
                -1,
                src.remaining(),
                destination.remaining(),
                -1);
    }

    /**
     * Extract a packaged audio sample for use by the platform.
     *
     * @param src Packaged muxed sample.
     * @param destination Platform specific destination.
     * @param expectedSize Expected number of bytes to copy from src to destination. src may have more or fewer
     *                     bytes remaining than this.
     * @return the number of bytes copied, or 0 if they do not fit in the destination
     */
    @Override
    public long writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final CircularByteBuffer destination,
                                  final long expectedSize) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        //Expected size in some cases may be more than the size of src and in some cases may be less than the size of
        //src
        final int expectedSizeInt = (int)Math.min(src.remaining(), expectedSize);
        // A return of 0 means the sample did not fit. It is also the result when src is empty.
        if (expectedSizeInt > destination.capacity()) {
            return 0;
        }
        // Copies exactly expectedSizeInt bytes, so no limit change on src is needed here.
        destination.put(src, expectedSizeInt);
        return expectedSizeInt;
    }
}
