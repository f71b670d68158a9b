/*
 * Hands samples, codec configuration and end-of-stream markers to the native wrapper as
 * SampleMetadata objects instead of copying them into a shared native buffer. initialize checks
 * the wrapper and codec config, passes them to the base class and resets the frame counter through
 * flush. Sample content either references the sample's own ByteBuffer or a heap copy of it,
 * attaches raw encryption metadata when the sample is encrypted, and is queued through
 * submitSampleMetaData. The frame counter inherited from the base class increases after each
 * sample content or codec data submission.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class NativeStreamHandlerWithZeroMemoryCopy extends StreamHandlerBase {

    @Override
    public void initialize(SampleType sampleType, @Nonnull TrackAdapter trackAdapter, @Nonnull CodecConfig codecConfig, @Nonnull NativeRendererJniBase nativeWrapper) throws PlaybackException {

        // Stored before super.initialize; a null wrapper fails here with NullPointerException.
        mNativeWrapper = Preconditions.checkNotNull(nativeWrapper, "nativeWrapper");

        // The result is discarded; the call only rejects a null config before the base class sees
        // it.
        Preconditions.checkNotNull(codecConfig,"codecConfig");

        super.initialize(sampleType, codecConfig);
        flush();
    }

    @Override
    public synchronized void flush() {
        super.flush();
        mFrameIndex = 0;
    }

    @Override
    public void submitEos(final long timeNs) throws PlaybackException {
        // No region is reserved; end of stream is queued as null metadata with size and sample
        // size both 4.
        submitSampleMetaData(null,
                isVideo(),
                4,
                4,
                BufferFlags.END_OF_STREAM,
                TimeUnit.NANOSECONDS.toMicros(timeNs),
                mFrameIndex,
                0);
        // Signalled only after the end-of-stream entry is queued.
        mNativeWrapper.setEndOfStream();
    }

    private ByteBuffer getSampleByteBuffer(final SampleHolder sample) {
        // Samples that need backing are copied into their own buffer
        ByteBuffer originalSampleData = sample.getData();
        // For samples needing backing, bytes from the start up to the original's limit go into a
        // new heap buffer sized to its capacity; rewinding the original and reading it moves its
        // position.
        if (sample.getNeedsBacking()) {
            ByteBuffer sampleByteBuffer = ByteBuffer.allocate(originalSampleData.capacity());
            originalSampleData.rewind();
            sampleByteBuffer.put(originalSampleData);
            // The copy is returned at position 0 with its limit at full capacity.
            sampleByteBuffer.rewind();
            return sampleByteBuffer;
        }
        else {
            // Without backing, the sample's own buffer is passed on with no copy.
            return originalSampleData;
        }
    }

    @Override
    public void submitSampleContent(@Nonnull final SampleHolder sample) throws PlaybackException {
        final int sampleSize = sample.getSize();
        // Chosen before the metadata is built so that SampleMetadata references this buffer.
        final ByteBuffer sampleByteBuffer = getSampleByteBuffer(sample);
        int bufferSize = alignToWidth(sampleSize, BUFFER_ALIGNMENT);
        int encryptionMetadataLength = 0;
        ByteBuffer encryptionMetadata = null;
        SampleMetadata sampleMetaData;

        final SampleEncryptionInfo encryptionInfo = sample.getEncryptionInfo();
        if (encryptionInfo != null) {
            // Passes null instead of a reusable growable buffer, unlike the copying handler.
            encryptionMetadata = getEncryptionMetadata(null, encryptionInfo, 0);

            encryptionMetadataLength = getEncryptionMetadataLength(encryptionInfo);
            bufferSize += encryptionMetadataLength;
            // These flags are stored in the metadata; the unencrypted branch stores flags 0 while
            // the queue call still gets the flags computed below.
            final int flags = BufferFlags.getFlags(encryptionMetadata != null);

            // Codec data length 0 and no codec data or fragment URL; the raw metadata buffer and
            // its length travel with the sample.
            sampleMetaData = SampleMetadata.newSampleMetaDataWithRawEncryptionInfo(sample.getSize(),
                    sample.getPresentationTime(),
                    flags,
                    sample.getType(),
                    0,
                    encryptionMetadata,
                    encryptionMetadataLength,
                    sample.getBitrate(),
                    null,
                    sampleByteBuffer,
                    null);
        }
        else {
            sampleMetaData = SampleMetadata.newSampleMetaData(sample.getSize(),
                    sample.getPresentationTime(),
                    0,
                    sample.getType(),
                    sample.getBitrate(),
                    null, sampleByteBuffer,
                    null);
        }

        final int flags = BufferFlags.getFlags(encryptionMetadata != null);

        // Region size includes the metadata length even though nothing is written to a native
        // region here.
        submitSampleMetaData(sampleMetaData,
                isVideo(),
                bufferSize,
                sampleSize,
                flags,
                TimeUnit.NANOSECONDS.toMicros(sample.getPresentationTime()),
                mFrameIndex,
                sample.getBitrate());

        mFrameIndex++;
    }

    @Override
    public void submitCodecData(final SampleCodecData codecData, final long timeNs) throws PlaybackException {
        final byte[] rawBytes = codecData.getRawBytes();
        final int sampleSize = rawBytes.length;
        final int bufferSize = alignToWidth(sampleSize, BUFFER_ALIGNMENT);

        // Size 0 in the metadata, with the raw bytes carried as codec data and the type derived
        // from isVideo.
        SampleMetadata sampleMetadata = SampleMetadata.newSampleMetaData(0,
                TimeUnit.NANOSECONDS.toMicros(timeNs),
                BufferFlags.CODEC_CONFIG,
                isVideo() ? SampleType.VIDEO_SAMPLE : SampleType.AUDIO_SAMPLE,
                0,
                codecData.getRawBytes(),
                null,
                null);

        submitSampleMetaData(sampleMetadata,
                isVideo(),
                bufferSize,
                sampleSize,
                BufferFlags.CODEC_CONFIG,
                TimeUnit.NANOSECONDS.toMicros(timeNs),
                mFrameIndex,
                0);
        mFrameIndex++;
    }

    private void submitSampleMetaData(final SampleMetadata sampleMetadata,
                                      final boolean isVideo,
                                      final int bufferSize,
                                      final int sampleSize,
                                      final int bufferFlags,
                                      final long presentationTimeUs,
                                      final long frameIndex,
                                      final int bitrate) throws PlaybackException {
        // The only check here, since no shared buffer offsets exist to bound.
        if (bufferSize < sampleSize) {
            throw new IllegalStateException("Buffer size " + bufferSize + " < frame size " + sampleSize);
        }
        mNativeWrapper.queueToSampleMetaDataList(sampleMetadata,
                isVideo,
                bufferSize,
                sampleSize,
                bufferFlags,
                presentationTimeUs,
                frameIndex,
                bitrate);
    }
}
