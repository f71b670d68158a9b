/*
 * Bridges a native renderer library to Java. Native methods create, configure, feed, pause, flush
 * and tear down the renderer, while the Java side keeps one metadata queue per track.
 * queueToSampleMetaDataList pushes each non-end-of-stream sample's metadata onto the video or
 * audio queue and then passes its sizes and timing to the native side. copyToDecoderBuffer later
 * takes the oldest entry of a queue and writes codec data, adapted sample bytes and encryption
 * metadata into a decoder buffer. The queues and their lock are static, so all instances share
 * them, and initialize must run first because it stores the track adapters that copying uses.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class OMXILRendererJni extends NativeRendererJniBase {
    /**
     * Bit mask of behavior options; only the USE_SAMPLEMETADATALIST bit is read here, and it
     * decides whether flush and terminate also empty the metadata queues.
     */
    private int mBehaviorFlags;
    /**
     * Static lock shared by every instance; it guards polling in copyToDecoderBuffer and clearing
     * in flushSampleMetaDataQueue, while adds in queueToSampleMetaDataList rely on the deque's own
     * thread safety.
     */
    private static final Object mMutex = new Object();
    private VideoTrackAdapter mVideoTrackAdapter;
    private AudioTrackAdapter mAudioTrackAdapater;
    private int mNativeContext; //accessed by native methods

    //buffer references passed to the native side
    private int mVideoBufferRef;
    private int mAudioBufferRef;
    private int mStatisticsBufferRef;

    /**
     * FIFO per track shared across instances: entries are added at the tail and polled from the
     * head, so samples are copied in the order they were queued.
     */
    private static final LinkedBlockingDeque<SampleMetadata> mAudioSampleMetaDataQueue = new LinkedBlockingDeque<SampleMetadata>();
    private static final LinkedBlockingDeque<SampleMetadata> mVideoSampleMetaDataQueue = new LinkedBlockingDeque<SampleMetadata>();

    private static final int FLAGS_NONE = 0;
    /**
     * Codec data and sample data are padded with zero bytes to multiples of this many bytes.
     */
    private static final int BUFFER_ALIGNMENT = 4;
    /**
     * Bit 0 of the sample flags marks end of stream.
     */
    private static final int END_OF_STREAM_FLAG = 1;
    /**
     * One status object serves every copy; its error is checked right after each adaption.
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();
    /**
     *
     * @param buf the decoder input buffer to fill
     * @param isVideo
     *            settings for padding and queue pulling/insertion will be
     *            made base on this flag
     * @return the size of the decoder input buffer. This should include codec
     *         data, data size, and raw encryption metadata that is used
     *         by the data adapter
     */
    private int copyToDecoderBuffer(ByteBuffer buf, boolean isVideo) {
        // Holding the lock keeps the poll and the buffer writes for one sample from interleaving
        // with a queue flush.
        synchronized(mMutex) {
            // poll returns null instead of blocking, so an empty queue yields a size of 0 rather
            // than a wait.
            final SampleMetadata sampleMetadata = isVideo ? mVideoSampleMetaDataQueue.poll() : mAudioSampleMetaDataQueue.poll();
            if (sampleMetadata == null) {
                DLog.logf("%s sampleMetadata queue is empty", isVideo ? String.format("video") : String.format("audio"));
                return 0;
            }

            // clear only resets position to 0 and limit to capacity, so writing starts at the
            // buffer's start; old contents are overwritten, not erased.
            buf.clear();
            final byte[] codecData = sampleMetadata.getCodecData();
            if (codecData != null) {
                buf.put(codecData);
                // Example: 6 bytes of codec data get 2 zero bytes, so the sample starts at offset
                // 8.
                padBufferForAlignment(buf, codecData.length, BUFFER_ALIGNMENT);
            }

            final TrackAdapter trackAdaptor = isVideo ? mVideoTrackAdapter : mAudioTrackAdapater;
            final ByteBuffer sampleData = sampleMetadata.getSampleData();
            if (sampleData != null) {
                // Rewinding lets the adapter read the whole sample from its first byte even if its
                // position was moved earlier.
                sampleData.rewind();
                trackAdaptor.writeAdaptedSample(sampleData, buf, sampleMetadata.getSize(), mTrackAdaptionStatus);
                // On an adaption error the method returns 0; the metadata has already been removed
                // from the queue and its sample data is left in place.
                if (mTrackAdaptionStatus.getError() != null) {
                    // If there is a problem with sample adaption we bail here
                    return 0;
                }
            }

            final ByteBuffer encryptionMetadata = sampleMetadata.getRawEncryptionMetaData();
            if (encryptionMetadata != null) {
                // Padding is counted from the sample size alone, not from the buffer position: a
                // size of 10 adds 2 zero bytes before the encryption metadata.
                padBufferForAlignment(buf, sampleMetadata.getSize(), BUFFER_ALIGNMENT);
                // Copies the first getRawEncryptionMetaDataLength bytes of the metadata buffer's
                // backing array, starting at array index 0.
                buf.put(encryptionMetadata.array(), 0, sampleMetadata.getRawEncryptionMetaDataLength());
            }

            sampleMetadata.clearSampledata();

            // The position after all writes is the total size; example: 6 codec bytes padded to 8,
            // plus 10 sample bytes, plus 2 padding, plus 16 encryption bytes gives 36.
            final int size = buf.position();
            // Resetting leaves the buffer at position 0 for whoever reads it next.
            buf.clear();
            return size;
        }
    }

    /**
     * Pads the buffer with zero bytes until the length is aligned.
     *
     * @param buf the buffer to align
     * @param currentLength the length of the buffer
     * @param alignment number of bytes the to align to
     */
    private void padBufferForAlignment(ByteBuffer buf, int currentLength, int alignment) {
        // Example: currentLength 5 with alignment 4 writes 3 zero bytes; a length already
        // divisible by the alignment writes nothing.
        while (currentLength % alignment != 0) {
            buf.put((byte) 0);
            currentLength++;
        }
    }

    public void initialize(int flags, @Nonnull final VideoTrackAdapter videoTrackAdapter, @Nonnull final AudioTrackAdapter audioTrackAdapter) throws PlaybackException {
        try {
            // Flags are stored only if the native library loads; a missing or incompatible library
            // surfaces as UnsatisfiedLinkError and is rethrown as a PlaybackException.
            initNativeLibrary();
            mBehaviorFlags = flags;
        } catch (UnsatisfiedLinkError e) {
            throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED, "The native playback library (libAIVSecureRenderer.so) is missing or out of date. This is likely due to a build issue.", e);
        }

        final String libraryName = "AIVSecureRenderer";
        // The version check runs before the adapters are stored, so if it throws, both adapters
        // stay unset.
        checkNativeLibraryVersion(libraryName);

        // A null adapter fails here with a NullPointerException carrying the argument name.
        this.mVideoTrackAdapter = Preconditions.checkNotNull(videoTrackAdapter, "videoTrackAdapter");
        this.mAudioTrackAdapater = Preconditions.checkNotNull(audioTrackAdapter, "audioTrackAdapter");
    }

    /**
     * Sets the behavior flags, e.g. USE_SAMPLEMETADATALIST.
     */
    public void setBehaviorFlags(final int behaviorFlags) {
        this.mBehaviorFlags = behaviorFlags;
    }

    private boolean isUseSampleMetadaListEnabled(final int flags) {
        // Example: flags 5 (binary 101) include the value-4 bit and give true; flags 3 give false.
        return ((flags & BehaviorFlags.USE_SAMPLEMETADATALIST) == BehaviorFlags.USE_SAMPLEMETADATALIST);
    }

    public void flushSampleMetaDataQueue() {
        synchronized(mMutex) {
            mVideoSampleMetaDataQueue.clear();
            mAudioSampleMetaDataQueue.clear();
        }
    }

    @Override
    public void terminateRenderer() {
       // Because the queues are static, this clears pending metadata for every instance before the
       // native renderer is torn down.
       if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
           flushSampleMetaDataQueue();
       }
       terminateOMXRenderer();
    }

    @Override
    public void queueSample(final boolean isVideo, final int encryptedRegionSize, final int clearBytesSize, final int requiredInitializationDataSize, final int flags,
            final long presentationTimeUS, final long byteOffset, final int subSamplesFlags) throws PlaybackException {
        // Flags with bit 0 set, such as 1 or 3, are dropped without reaching native code; flags 2
        // would be submitted.
        if ((flags & END_OF_STREAM_FLAG) == FLAGS_NONE) {
            submitSample(isVideo, encryptedRegionSize, clearBytesSize, requiredInitializationDataSize, flags, presentationTimeUS, byteOffset, subSamplesFlags);
        }
    }

    @Override
    public void queueToSampleMetaDataList(@Nullable final SampleMetadata metadata, final boolean isVideo, final int encryptedRegionSize, final int clearBytesSize,
                                        final int flags,
                                        final long presentationTimeUS, final long byteOffset, final int subSamplesFlags) throws PlaybackException {
        // End-of-stream flags or null metadata skip both the queue and the native call; otherwise
        // the metadata is queued before the native submission.
        if ((flags & END_OF_STREAM_FLAG) == FLAGS_NONE && metadata != null) {
            if (isVideo) {
                mVideoSampleMetaDataQueue.add(metadata);
            } else {
                mAudioSampleMetaDataQueue.add(metadata);
            }
            submitToSampleMetaDataList(isVideo, encryptedRegionSize, clearBytesSize, flags, presentationTimeUS, byteOffset, subSamplesFlags);
        }
    }

    /**
     * Native calls
     */

    @Override
    protected native String getNativeLibraryVersion();

    @Override
    protected native String getNativeCodeCompileTime();

    private static native void initNativeLibrary();

    public native void terminateOMXRenderer();

    public native int configureRenderer(final int width, final int height, final int maxWidth, final int maxHeight, final int crop,
            final boolean secure,
            final int requiredinitializationDataSize) throws OMXILPlaybackException;

    @Override
    public native int createRenderer(final long drmSessionHandle, final long drmNativeRunTimePtr, final int metaFlags, final int eosptsFlags, final boolean overLayRendering) throws OMXILPlaybackException;

    @Override
    public native ByteBuffer allocateCyclicAudioBuffer(final int size);

    @Override
    public native ByteBuffer allocateCyclicVideoBuffer(final int size);

    @Override
    public native int getWritableAudioRegion(int size) throws OMXILPlaybackException;

    @Override
    public native int getWritableVideoRegion(int size) throws OMXILPlaybackException;

    public native void submitSample(final boolean isVideo, final int encryptedRegionSize, final int clearBytesSize, final int requiredInitializationDataSize,
                                     final int flags,
                                     final long presentationTimeUS, final long byteOffset, final int subSamplesFlags) throws OMXILPlaybackException;

    public native void submitToSampleMetaDataList(final boolean isVideo, final int encryptedRegionSize, final int clearBytesSize,
                                                     final int flags,
                                                     final long presentationTimeUS, final long byteOffset, final int subSamplesFlags) throws OMXILPlaybackException;

    @Override
    public native void setEndOfStream();

    @Override
    public native void waitForSetDrmHeader() throws OMXILPlaybackException;

    @Override
    public native void setDrmHeader(final byte[] drmHeader) throws OMXILPlaybackException;

    @Override
    public native void resumeRenderer() throws OMXILPlaybackException;

    @Override
    public native void pauseRenderer() throws OMXILPlaybackException;

    public native void flushOMXRenderer() throws OMXILPlaybackException;

    @Override
    public native void setVideoRegion(int x, int y, int width, int height) throws OMXILPlaybackException;

    @Override
    public native ByteBuffer getStatisticsBuffer();

    @Override
    protected String getExpectedLibraryVersion() {
        // Version string this class reports to the base class as the one expected from the native
        // library.
        return "20";
    }

    @Override
    public void flushRenderer() throws OMXILPlaybackException {
        // Pending metadata is discarded before the native flush, as in terminateRenderer, only
        // when the list behavior flag is set.
        if (isUseSampleMetadaListEnabled(mBehaviorFlags)) {
            flushSampleMetaDataQueue();
        }
        flushOMXRenderer();
    }

    ////////////////////////////////
    // constant definitions
    ////////////////////////////////
    // Values for the behavior flags
    private static class BehaviorFlags {
        // If this flag is set the sample metadata queues are used and flushed along with the renderer.
        public static final int USE_SAMPLEMETADATALIST = (1 << 2);
    }
}
