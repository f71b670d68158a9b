package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Track Adapter for Subtitle Tracks.
 * Performs the sample adaption for the subtitle tracks.
 * TODO: The sample adaption needs to be implemented for Subtitle track.
 */
public class SubtitleTrackAdapter implements TrackAdapter {

    /*
     * Since subtitle track/decoder is not supported at the moment no implementation is to be provided yet.
     */
    @Override
    public long writeAdaptedSample(final ByteBuffer src, final CircularByteBuffer destination, final long expectedSize) {
        // Always 0, so callers cannot tell this apart from an audio sample that did not fit.
        return 0;

    }

    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final ByteBuffer destination,
      final long expectedSize, final TrackAdaptionStatus adaptionStatus) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        final int expectedSizeInt = (int)Math.min(src.remaining(), expectedSize);
        if (expectedSizeInt > destination.capacity()) {
            // Reports -1 bytes copied on failure, where the audio adapter reports 0. Callers
            // comparing the two should expect either value.
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL,
                    -1,
                    -1,
                    src.remaining(),
                    destination.remaining(),
                    -1);
            return;
        }

        //Setting limit is important due to certain assertion in ByteBuffer.put(ByteBuffer) method
        //as per the documentation for ByteBuffer.
        ((Buffer) src).limit(src.position() + expectedSizeInt);
        // Only the first expectedSizeInt bytes reach the destination, because of the limit set
        // above.
        destination.put(src);
        // A null error marks success, with expectedSizeInt bytes reported as copied.
        adaptionStatus.set(null,
                expectedSizeInt,
                -1,
                src.remaining(),
                destination.remaining(),
                -1);
    }
}
