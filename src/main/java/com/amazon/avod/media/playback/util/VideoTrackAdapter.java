package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Specific implementation for adapting video track.
 */
public class VideoTrackAdapter implements TrackAdapter {

    /**
     * Rewrites each 4-byte length field, read in adaptedSample's byte order, into the 4-byte start
     * code. Because both are 4 bytes, output size equals input size. For example, units of 10 and
     * 20 bytes are 38 bytes in and 38 bytes out.
     */
    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer adaptedSample, @Nonnull final ByteBuffer videoBuffer,
        final long adaptedSampleSize, final TrackAdaptionStatus adaptionStatus) {
        Preconditions.checkNotNull(adaptedSample, "src");
        Preconditions.checkNotNull(videoBuffer, "destination");

        //We are required to write the entire src ByteBuffer to the destination byte buffer. So we need
        //to make sure the destination byte buffer is big enough to accept the entire src buffer. We cannot
        //retrieve part of the data
        if (adaptedSample.remaining() > videoBuffer.capacity()) {
            // The whole sample must fit in the destination's capacity. No bytes are written on
            // this path.
            adaptionStatus.set(
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL, 0, adaptedSampleSize,
                adaptedSample.remaining(), videoBuffer.remaining(), -1);
            return;
        } else if (adaptedSample.remaining() < adaptedSampleSize) {
            //If the adaptedSample.remaining() size is less than adaptedSampleSize then we do not have a WHOLE
            //sample packaged at the source.
            adaptionStatus.set(
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL, 0, adaptedSampleSize,
                adaptedSample.remaining(), videoBuffer.remaining(), -1);
            return;
        }
        // Counts prefix and payload bytes written, and must end equal to adaptedSampleSize.
        long bytesCopied = 0;
        final int startPosition = adaptedSample.position();

        //Continue while there is more left than a 4-byte size field
        while (adaptedSample.remaining() > NAL_UNIT_PREFIX.length) {
            // extract the first 4 bytes that is the size of the following NAL unit
            final int nalUnitSize = adaptedSample.getInt();

            //An empty or negative NAL unit size is treated as an error
            if (nalUnitSize <= 0) {
                adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY, bytesCopied, adaptedSampleSize,
                    adaptedSample.remaining(), videoBuffer.remaining(), nalUnitSize);
                return;
            }

            // Keeps the running output within adaptedSampleSize, so a length field claiming more
            // than the rest of the sample fails here.
            if (bytesCopied + NAL_UNIT_PREFIX.length + nalUnitSize > adaptedSampleSize) {
                adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE, bytesCopied, adaptedSampleSize,
                    adaptedSample.remaining(), videoBuffer.remaining(), nalUnitSize);
                return;
            } else if (nalUnitSize > adaptedSample.remaining()) {
                adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE, bytesCopied, adaptedSampleSize,
                    adaptedSample.remaining(), videoBuffer.remaining(), nalUnitSize);
                return;
            } else if (NAL_UNIT_PREFIX.length + nalUnitSize > videoBuffer.remaining()) {
                adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE, bytesCopied, adaptedSampleSize,
                    adaptedSample.remaining(), videoBuffer.remaining(), nalUnitSize);
                return;
            } else {
                // Units written in earlier iterations stay in videoBuffer even if a later unit
                // fails.
                videoBuffer.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);  // add a NAL unit delimiter
                bytesCopied += NAL_UNIT_PREFIX.length;

                //Limit the source so that only this NAL unit is copied
                ((Buffer) adaptedSample).limit(adaptedSample.position() + nalUnitSize);
                // The temporary limit restricts this copy to one unit. The limit is restored right
                // after.
                videoBuffer.put(adaptedSample);
                bytesCopied += nalUnitSize;

                //Reset the limit of the source buffer.
                ((Buffer) adaptedSample).limit(startPosition + (int)adaptedSampleSize);
            }
        }

        // Trailing bytes of 4 or fewer stop the loop without being copied. This mismatch then
        // reports them.
        if (bytesCopied != adaptedSampleSize) {
            adaptionStatus.set(
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE, bytesCopied, adaptedSampleSize,
                adaptedSample.remaining(), videoBuffer.remaining(), -1);
            return;
        }

        // Reachable only when adaptedSampleSize is 0. An empty sample passes the equality check
        // above and fails here instead.
        if (bytesCopied == 0l) {
            adaptionStatus.set(
                PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO, bytesCopied, adaptedSampleSize,
                adaptedSample.remaining(), videoBuffer.remaining(), -1);
            return;
        }

        // A null error marks success, with bytesCopied equal to adaptedSampleSize.
        adaptionStatus.set(null, bytesCopied, adaptedSampleSize,
                adaptedSample.remaining(), videoBuffer.remaining(), -1);
        return;
    }

    /**
     * Adapts a video sample and writes the adapted value to the circular buffer.
     */
    @Override
    public long writeAdaptedSample(@Nonnull final ByteBuffer adaptedSample, @Nonnull final CircularByteBuffer videoBuffer,
        final long adaptedSampleSize) {
        Preconditions.checkNotNull(adaptedSample, "src");
        Preconditions.checkNotNull(videoBuffer, "destination");

        //We are required to write the entire src ByteBuffer to the destination byte buffer. So we need
        //to make sure the destination byte buffer is big enough to accept the entire src buffer. We cannot
        //retrieve part of the data
        if (adaptedSample.remaining() > videoBuffer.capacity()
                || adaptedSample.remaining() < adaptedSampleSize) {
            // A return of 0 stands for every failure. No reason is reported on this path, unlike
            // the ByteBuffer variant.
            return 0l;
        }
        long bytesCopied = 0;

        //Continue while there is more left than a 4-byte size field
        while (adaptedSample.remaining() > NAL_UNIT_PREFIX.length) {
            // extract the first 4 bytes that is the size of the following NAL unit
            final int nalUnitSize = adaptedSample.getInt();

            //An empty or negative NAL unit size is treated as an error
            if (nalUnitSize <= 0) {
                // A zero or negative length field rejects the whole sample.
                return 0l;
            }

            // Applies the same three bounds as the ByteBuffer variant, combined, in the same
            // order.
            if (bytesCopied + NAL_UNIT_PREFIX.length + nalUnitSize > adaptedSampleSize ||
                nalUnitSize > adaptedSample.remaining() ||
                NAL_UNIT_PREFIX.length + nalUnitSize > videoBuffer.remaining()) {
                return 0l;
            } else {
                videoBuffer.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);  // add a NAL unit delimiter
                bytesCopied += NAL_UNIT_PREFIX.length;

                // Copies exactly nalUnitSize bytes, so the source limit is never changed here.
                videoBuffer.put(adaptedSample, nalUnitSize);
                bytesCopied += nalUnitSize;
            }
        }

        // Leftover bytes, or a total that differs from adaptedSampleSize, yield 0. A sample of
        // size 0 also ends with 0.
        if (bytesCopied != adaptedSampleSize) {
            return 0l;
        }

        return bytesCopied;
    }

    /**
     * NAL unit start code written in front of each NAL unit to delimit the video bytes.
     */
    private static final byte[] NAL_UNIT_PREFIX = {0x00, 0x00, 0x00, 0x01};
}
