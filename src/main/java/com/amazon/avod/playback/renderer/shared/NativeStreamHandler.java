/*
 * Writes media samples, codec configuration and end-of-stream markers into a cyclic buffer shared
 * with native code, then queues each write's offset, size, flags and timestamp through the native
 * wrapper. initialize must run first: it stores the track adapter, allocates an audio or video
 * cyclic buffer and resets the frame counter through flush. For each submission the handler asks
 * the native side for a writable region, copies data to that offset, and submitSample checks the
 * region's bounds before queuing it. mFrameIndex is stamped on every queue call and is shared by
 * sample content and codec data submissions.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class NativeStreamHandler extends StreamHandlerBase {
    /**
     * Set in initialize; copies each sample into the transfer buffer through writeAdaptedSample,
     * which reports its outcome in mTrackAdaptionStatus.
     */
    private TrackAdapter mTrackAdapter;

    /* The native-exposed memory buffer in which samples are written. */
    private ByteBuffer mTransferBuffer;

    /* Used for allocating new ByteBuffers in getEncryptionMetadata. */
    private final GrowableBuffer mEncryptionMetaData = new DoublingGrowableBuffer(INITIAL_ENCRYPTION_METADATA_SIZE);

    /**
     * Frame counter sent with each queued write; reset to 0 by flush and increased after each
     * sample content or codec data submission, but not after end of stream.
     */
    private long mFrameIndex = 0;

    /**
     * Reused status object refilled by every writeAdaptedSample call; a non-null error aborts the
     * current submission.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    @Override
    public void initialize(final SampleType sampleType, @Nonnull final TrackAdapter trackAdapter,
            final CodecConfig codecConfig, final NativeRendererJniBase nativeWrapper) throws PlaybackException {

        // Fails with NullPointerException before any base or native state is set up.
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");
        super.initialize(sampleType, codecConfig);
        mNativeWrapper = nativeWrapper;

        // Read after super.initialize has received the sample type and codec config; the same
        // value bounds every queued region in submitSample.
        final int bufferSize = getBufferSize();
        DLog.logf("Allocating %s-byte buffer for stream %s (fourCC %s)", bufferSize, sampleType, codecConfig.getFourCC());

        // Audio and video get separate native cyclic buffers; getWritableRegion later picks the
        // matching side by the same isVideo test.
        if (!isVideo()) {
            mTransferBuffer = nativeWrapper.allocateCyclicAudioBuffer(bufferSize);
        } else {
            mTransferBuffer = nativeWrapper.allocateCyclicVideoBuffer(bufferSize);
        }
        // Resets the frame counter so the first queued write is frame 0.
        flush();
    }

    @Override
    public synchronized void flush() {
        super.flush();
        mFrameIndex = 0;
    }

    @Override
    public void submitEos(final long timeNs) throws PlaybackException {
        // The returned value is the offset of a reserved 4-byte region, not a size; nothing is
        // written there and it is queued with size 4 and the END_OF_STREAM flag.
        final int bufferSize = getWritableRegion(4);

        submitSample(
                isVideo(),
                bufferSize,
                        4,
        4,
                BufferFlags.END_OF_STREAM,
                TimeUnit.NANOSECONDS.toMicros(timeNs),
                mFrameIndex,
                0);
        // Signalled only after the marker has been queued.
        mNativeWrapper.setEndOfStream();
    }

    @Override
    public void submitSampleContent(final SampleHolder sample) throws PlaybackException {
        final int sampleSize = sample.getSize();
        // Region size starts as the aligned sample size and grows by the metadata length, so one
        // region holds the sample followed by its metadata.
        int bufferSize = alignToWidth(sampleSize, BUFFER_ALIGNMENT);
        int encryptionMetadataLength = 0;
        ByteBuffer encryptionMetadata = null;
        final SampleEncryptionInfo encryptionInfo = sample.getEncryptionInfo();
        if (encryptionInfo != null) {
            // Metadata is built into the reusable growable buffer starting at offset 0.
            encryptionMetadata = getEncryptionMetadata(mEncryptionMetaData, encryptionInfo, 0);

            encryptionMetadataLength = getEncryptionMetadataLength(encryptionInfo);
            bufferSize += encryptionMetadataLength;
        }
        // One region is reserved for sample plus metadata; a misaligned offset throws before any
        // byte is written.
        final int bufferTargetOffset = getWritableRegion(bufferSize);
        if (bufferTargetOffset % 4 != 0) {
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }

        /* Copy sample data into the native buffer. */
        mTransferBuffer.position(bufferTargetOffset);
        // Used only for the error message below.
        final long presentationTimeUs = sample.getPresentationTime();
        // Writes sampleSize bytes at the region start and advances the buffer position, which is
        // where the padding and metadata continue.
        mTrackAdapter.writeAdaptedSample(sample.getData(), mTransferBuffer, sampleSize, mTrackAdaptionStatus);
        if (mTrackAdaptionStatus.getError() != null) {
            // Nothing has been queued and the frame index is unchanged when this throws.
            throw new PlaybackException(mTrackAdaptionStatus.getError(),
                    String.format("Failed to adapt sample @ %d, Error: %d %d %d %d %d",
                            presentationTimeUs,
                            mTrackAdaptionStatus.getFragmentBufferSize(),
                            mTrackAdaptionStatus.getSrcBufferRemaining(),
                            mTrackAdaptionStatus.getDstBufferRemaining(),
                            mTrackAdaptionStatus.getBytesWritten(),
                            mTrackAdaptionStatus.getNALSampleSize()));
        }
        if (encryptionMetadata != null) {
            // Pad remaining allocated memory since the container is expecting 4-byte alignment
            for (int i = sampleSize; i % 4 != 0; i++) {
                // Counting from sampleSize, a 10-byte sample gets two zero bytes and a 12-byte one
                // none, so metadata starts 4-byte aligned within the region.
                mTransferBuffer.put((byte) 0);
            }

            // Need to respect overall limit because the pocket of memory we were given could be larger than required.
            encryptionMetadata.limit(encryptionMetadataLength);
            // Copies the metadata from its position up to the limit just set.
            mTransferBuffer.put(encryptionMetadata);
        }

        final int flags = BufferFlags.getFlags(encryptionMetadata != null);

        // The native side receives both the full region size and the raw sample size, so it can
        // locate the metadata after the sample.
        submitSample(
                isVideo(),
                bufferTargetOffset,
                bufferSize,
                sampleSize,
                flags,
                TimeUnit.NANOSECONDS.toMicros(sample.getPresentationTime()),
                mFrameIndex,
                sample.getBitrate());
        // Reached only after a successful queue.
        mFrameIndex++;
    }

    @Override
    public void submitCodecData(final SampleCodecData codecData, final long timeNs) throws PlaybackException {
        // Codec data is copied directly with put, bypassing the track adapter, and queued with
        // bitrate 0.
        final byte[] rawBytes = codecData.getRawBytes();
        final int sampleSize = rawBytes.length;
        final int bufferSize = alignToWidth(sampleSize, BUFFER_ALIGNMENT);
        final int bufferTargetOffset = getWritableRegion(bufferSize);
        if (bufferTargetOffset % 4 != 0) {
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }

        /* Copy sample data into the native buffer. */
        mTransferBuffer.position(bufferTargetOffset);
        mTransferBuffer.put(rawBytes, 0, sampleSize);

        submitSample(
                isVideo(),
                bufferTargetOffset,
                bufferSize,
                sampleSize,
                BufferFlags.CODEC_CONFIG,
                TimeUnit.NANOSECONDS.toMicros(timeNs),
                mFrameIndex,
                0);
        mFrameIndex++;
    }

    private void submitSample(final boolean isVideo,
            final int bufferTargetOffset,
            final int bufferSize,
            final int sampleSize,
            final int bufferFlags,
            final long presentationTimeUs,
            final long frameIndex,
            final int bitrate) throws PlaybackException {

        // Example: offset 1000 with size 200 in a 1100-byte buffer throws instead of queuing a
        // region past the end.
        if (bufferTargetOffset + bufferSize > getBufferSize()) {
            throw new IllegalStateException("Target offset " + bufferTargetOffset + " + size "
                    + bufferSize + " > buffer size " + getBufferSize());
        }
        if (bufferTargetOffset < 0) {
            throw new IllegalStateException("Target offset < 0");
        }
        // Guards against a region too small for the sample, such as an end-of-stream marker queued
        // with mismatched sizes.
        if (bufferSize < sampleSize) {
            throw new IllegalStateException("Buffer size " + bufferSize + " < frame size " + sampleSize);
        }
        mNativeWrapper.queueSample(isVideo, bufferTargetOffset, bufferSize, sampleSize, bufferFlags, presentationTimeUs, frameIndex, bitrate);
    }

    /**
     * Returns the offset of a free region of the requested byte count in the audio or video cyclic
     * buffer.
     */
    private int getWritableRegion(final int bufferSize) throws PlaybackException {
        return isVideo()
                ? mNativeWrapper.getWritableVideoRegion(bufferSize)
                : mNativeWrapper.getWritableAudioRegion(bufferSize);
    }
}
