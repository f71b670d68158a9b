package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The manager for the native status object used to communicate information back from the native
 * renderer. Access to the underlying buffer is synchronized internally.
 */
public final class NativePlaybackStatus {
    /**
     * The "do nothing, everything is ok" value for the native status object.
     */
    public static final int NATIVE_STATUS_OK = 0;
    // The following are offsets in the buffer shared with native code.
    private static final int LAST_RENDERED_TIMESTAMP = 0;
    /**
     * Every field is an 8-byte little-endian long at a fixed byte offset. These offsets must stay
     * in step with the native writer.
     */
    private static final int LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER = 8;
    private static final int LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER = 16;

    /**
     * Audio and video fields are interleaved: each audio slot is followed 8 bytes later by its
     * video counterpart (24/32, 40/48, 56/64, 72/80, 96/104).
     */
    private static final int SAMPLES_IN_AUDIO_BUFFER = 24;
    private static final int BYTES_IN_AUDIO_BUFFER = 40;
    private static final int SCALED_AUDIO_DELIVERY_FPS = 56;
    private static final int SCALED_AUDIO_RENDERING_FPS = 72;
    private static final int AUDIO_BITRATE = 96;

    private static final int SAMPLES_IN_VIDEO_BUFFER = 32;
    private static final int BYTES_IN_VIDEO_BUFFER = 48;
    private static final int SCALED_VIDEO_DELIVERY_FPS = 64;
    private static final int SCALED_VIDEO_RENDERING_FPS = 80;
    private static final int VIDEO_BITRATE = 104;

    private static final int END_OF_STREAM_STATUS = 88;
    /**
     * The highest offset is 112, so the shared buffer must hold at least 120 bytes or reads throw.
     */
    private static final int MOST_RECENT_ERROR_CODE = 112;

    /**
     * Upper bound for a plausible timestamp: 1,000,000 h is 3.6e15 microseconds, or 3.6e18 ns once
     * converted, which still fits in a long.
     */
    private static final long IMPOSSIBLY_LARGE_TIMESTAMP_US =
            TimeSpan.fromHours(1000000L).getTotalMicroseconds();

    /**
     * Guards mSourceBuffer. Every read and write of a single field takes it, but separate fields
     * are not read as one snapshot.
     */
    private final Object mMutex = new Object();
    private ByteBuffer mSourceBuffer;

    /** Initializes this status. */
    public void init(@Nonnull final ByteBuffer directMemorySourceBuffer) {
        synchronized (mMutex) {
            mSourceBuffer = Preconditions.checkNotNull(directMemorySourceBuffer);
            // ByteBuffer defaults to big-endian. The order is set under the lock before any field
            // can be read.
            mSourceBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * @return true if both the audio and video streams have reached the end
     *        i.e. the native renderer has signaled that no more codec data is coming.
     *        false otherwise.
     */
    public boolean haveStreamsReachedEnd() {
        // Bit flags: 1 means audio ended, 2 means video ended, 3 means both.
        final long eosStatus = getValueFromBuffer(END_OF_STREAM_STATUS);

        // Sanity check on the values
        if ((eosStatus & ~3) != 0) {
            DLog.errorf("INVALID STREAM STATUS FLAGS: 0x%x read from the source buffer", eosStatus);
        } else if (eosStatus != 0) {
            final String eosString;
            if (eosStatus == 1) {
                eosString = "Audio stream has reached EOS";
            } else if (eosStatus == 2) {
                eosString = "Video stream has reached EOS";
            } else {
                eosString = "Audio and video streams have both reached EOS";
            }
            DLog.devf(eosString);
        }

        return eosStatus == 3;
    }

    /**
     * @return the last timestamp sample that was rendered, in nanoseconds
     * @throws InvalidRendererTimestampException if the stored timestamp is not positive or is
     *         impossibly large
     */
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        final long timestamp = getValueFromBuffer(LAST_RENDERED_TIMESTAMP);
        // The stored value is in microseconds. Zero, negative or implausibly large values are
        // rejected rather than converted.
        if (timestamp <= 0 || timestamp > IMPOSSIBLY_LARGE_TIMESTAMP_US) {
            throw new InvalidRendererTimestampException(
                    String.format("Invalid last rendered timestamp: %d microseconds", timestamp));
        }
        return TimeUnit.MICROSECONDS.toNanos(timestamp);
    }

    /**
     * @return the most recent sample's timestamp passed to the renderer for the given type of
     *         stream, in nanoseconds, clamped to be no less than zero.
     */
    public long getLastTimeStampPassedToRendererInNanos(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER
                        : LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER;

        long timestampMicros =  getValueFromBuffer(offset);
        // Negative stored values are reported as zero.
        timestampMicros = Math.max(0L, timestampMicros);

        return TimeUnit.MICROSECONDS.toNanos(timestampMicros);
    }

    /**
     * Sets the most recent timestamp passed to the native renderer for a given stream type.
     *
     * @param stream The stream type being updated
     * @param timestampInNanos The timestamp of the most recent sample passed to the renderer (in
     *                         nanoseconds).
     */
    public void setLastTimeStampPassedToRenderInNanos(@Nonnull final SampleType stream, final long timestampInNanos) {
        final int offset =
                stream == SampleType.VIDEO_SAMPLE ? LAST_VIDEO_TIMESTAMP_PASSED_TO_RENDERER
                        : LAST_AUDIO_TIMESTAMP_PASSED_TO_RENDERER;

        // Negative input is stored as zero. Conversion to microseconds truncates, so 1,999 ns is
        // stored as 1 µs and reads back as 1,000 ns.
        final long positiveTimestampInNanos = Math.max(0L, timestampInNanos);
        setValueToBuffer(offset, TimeUnit.NANOSECONDS.toMicros(positiveTimestampInNanos));
    }

    /**
     * @return the number of bytes currently in the queue, for the requested type.
     */
    public long getNumberOfBytesInQueue(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? BYTES_IN_VIDEO_BUFFER
                        : BYTES_IN_AUDIO_BUFFER;
        return getValueFromBuffer(offset);
    }

    /**
     * @return the number of samples currently buffered in the native renderer for the given
     * sample type.
     */
    public long getNumberOfSamplesInQueue(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? SAMPLES_IN_VIDEO_BUFFER
                        : SAMPLES_IN_AUDIO_BUFFER;
        return getValueFromBuffer(offset);
    }

    /**
     * @return the number of samples per second currently being delivered to the native
     *         renderer; the buffer stores this value scaled by 1e6.
     */
    public double getDeliveryFPS(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? SCALED_VIDEO_DELIVERY_FPS
                        : SCALED_AUDIO_DELIVERY_FPS;
        // The native side stores FPS times 1e6, so a raw value of 29,970,000 reads as 29.97.
        return (double) getValueFromBuffer(offset) / 1e6;
    }

    /**
     * @return the number of samples rendered per second through the native renderer;
     *         the buffer stores this value scaled by 1e6.
     */
    public double getRenderingFPS(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? SCALED_VIDEO_RENDERING_FPS
                        : SCALED_AUDIO_RENDERING_FPS;
        return (double) getValueFromBuffer(offset) / 1e6;
    }

    /**
     * @return the bitrate reported by the native renderer for the requested stream type.
     */
    public int getBitrate(@Nonnull final SampleType sampleType) {
        final int offset =
                sampleType == SampleType.VIDEO_SAMPLE ? VIDEO_BITRATE
                        : AUDIO_BITRATE;
        return (int) getValueFromBuffer(offset);
    }

    /**
     * Returns a long value from the source buffer at the given offset;
     * we make the assumption that the offset will be within the buffer's range,
     * OR the implementation of ByteBuffer's getLong will throw an exception.
     */
    private long getValueFromBuffer(final int offset) {
        long returnValue = 0L;
        synchronized (mMutex) {
            // Throws IllegalStateException if init has not been called.
            Preconditions.checkState(mSourceBuffer != null);
            returnValue = mSourceBuffer.getLong(offset);
        }
        return returnValue;
    }

    /**
     * Writes a long value into the source buffer at the given offset.
     */
    private void setValueToBuffer(final int offset, final long value) {
        synchronized (mMutex) {
            Preconditions.checkState(mSourceBuffer != null);
            mSourceBuffer.putLong(offset, value);
        }
    }

    /**
     * Look at the status buffer to see if it has any errors that require attention.
     *
     * @return status code for the error, or NATIVE_STATUS_OK if there are no errors.
     */
    public int checkRendererError() {
        // Zero is NATIVE_STATUS_OK. Any other value is an error code from the native renderer.
        return (int) getValueFromBuffer(MOST_RECENT_ERROR_CODE);
    }

    @Override
    public String toString() {
        // An invalid last-rendered timestamp prints as "INVALID" instead of throwing. Reads before
        // init still throw IllegalStateException.
        String lastRenderedStr = "INVALID";
        try {
            // Nanoseconds are cut to whole milliseconds, then shown as seconds: 12,345,678,000 ns
            // gives 12345 ms, printed as "12.345s".
            lastRenderedStr = String.format("%.03fs",
                    ((float) (TimeUnit.NANOSECONDS.toMillis(getLastRenderedTimeStampInNanos())) / 1000));
        } catch (final InvalidRendererTimestampException e) {
            // Just use the default "INVALID" string
        }

        // Uses the same flag values as haveStreamsReachedEnd. Any value outside 0 to 3 prints as
        // "INVALID".
        final long endOfStreamStatus = getValueFromBuffer(END_OF_STREAM_STATUS);
        final String onEOS;
        if (endOfStreamStatus == 0) {
            onEOS = "false";
        } else if (endOfStreamStatus == 1) {
            onEOS = "audio";
        } else if (endOfStreamStatus == 2) {
            onEOS = "video";
        } else if (endOfStreamStatus == 3) {
            onEOS = "audio and video";
        } else {
            onEOS = "INVALID";
        }

        // Each pair is (audio, video). Fields are read one at a time, so the line may mix values
        // from different native updates.
        return String.format("LastSubmitted=(%.03fs,%.03fs) LastRendered=%s BufferedSamples=(%d,%d) BufferedBytes=(%d,%d) DeliveryFPS=(%.03f,%.03f) RenderingFPS=(%.03f,%.03f) Bitrate=(%d,%d) ReachedEndOfStream: %s",
                ((float) (TimeUnit.NANOSECONDS.toMillis(getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE))) / 1000),
                ((float) (TimeUnit.NANOSECONDS.toMillis(getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE))) / 1000),

                lastRenderedStr,

                getNumberOfSamplesInQueue(SampleType.AUDIO_SAMPLE),
                getNumberOfSamplesInQueue(SampleType.VIDEO_SAMPLE),

                getNumberOfBytesInQueue(SampleType.AUDIO_SAMPLE),
                getNumberOfBytesInQueue(SampleType.VIDEO_SAMPLE),

                getDeliveryFPS(SampleType.AUDIO_SAMPLE),
                getDeliveryFPS(SampleType.VIDEO_SAMPLE),

                getRenderingFPS(SampleType.AUDIO_SAMPLE),
                getRenderingFPS(SampleType.VIDEO_SAMPLE),

                getBitrate(SampleType.AUDIO_SAMPLE),
                getBitrate(SampleType.VIDEO_SAMPLE),

                onEOS);
    }
}
