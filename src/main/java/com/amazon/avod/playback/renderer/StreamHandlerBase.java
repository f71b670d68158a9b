/*
 * Provides the shared per-track logic for feeding samples to a native renderer. initialize records
 * the sample type and codec type, which choose the buffer size. submitSample passes changed codec
 * data, then the sample content, then end of stream to subclass hooks in that order. flush clears
 * that progress, so the next sample resends its codec data. Helpers compute aligned sizes and
 * build a little-endian DRM metadata block that describes a sample's encrypted regions.
 */
package com.amazon.avod.playback.renderer;

import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

/*Classes implementing this base class needs to provide the implementation for the abstract methods in the class and
 call the corresponding native methods.
 Ideally the above thing applies only to the following methods
 1. submitCodecData -(Optional depending upon the underlying native implementation)
 2. submitSampleContent
 3. submitEos

 This class cannot be instantiated and it is advised that it should be used as a base class only

* */
public abstract class StreamHandlerBase {
    public static final int BUFFER_ALIGNMENT = 4;
    private static final int AVC_VIDEO_BUFFER_SIZE = 8 * 1024 * 1024;
    private static final int HEVC_VIDEO_BUFFER_SIZE = 20 * 1024 * 1024;
    private static final int AUDIO_BUFFER_SIZE = 2 * 1024 * 1024;
    public static final int INITIAL_ENCRYPTION_METADATA_SIZE = 1024;
    public static final int DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE = 48;
    public static final int DRMMETADATABLOCK_FOOTER_SIZE = 20;
    public static final int MINIMUM_FRAME_SIZE = 4;

    private int mCodecType;
    private SampleCodecData mLastCodecData;
    private SampleType mType;
    /**
     * Volatile so that getLastSubmittedDecodeTimeInNanos can read it without the lock held by
     * submitSample and flush.
     */
    private volatile long mLastSubmittedDecodeTimeInNanoseconds = 0L;
    /**
     * Set once the last-in-stream sample and its end of stream have been submitted; in this class
     * only flush clears it.
     */
    protected boolean mIsDone = false;
    protected NativeRendererJniBase mNativeWrapper;
    protected long mFrameIndex = 0;

    /**
     * Until this runs, mType is null, isVideo is false and getBufferSize returns the audio size.
     */
    public void initialize(final SampleType type, final CodecConfig codecConfig) throws PlaybackException {
        mType = Preconditions.checkNotNull(type, "type");
        mCodecType = NativeCodecTypes.valueOf(codecConfig.getFourCC());
    }

    public abstract void initialize(SampleType type, TrackAdapter track, CodecConfig codecConfig, NativeRendererJniBase parent) throws PlaybackException;

    protected boolean isVideo() {
        return (mType == SampleType.VIDEO_SAMPLE);
    }
    
    /**
     * Rounds input up to a multiple of align with integer division. For example, 5 with align 4
     * gives (5+3)/4*4 = 8, 8 stays 8 and 0 stays 0.
     */
    public static int alignToWidth(final int input, final int align) {
        Preconditions.checkArgument(input >= 0);
        Preconditions.checkArgument(align > 0);
        return ( input + align - 1 ) / align * align;
    }

    /** This method consumes Sample and sends call to codec specifics to submit the sample */
    public abstract void submitSampleContent(SampleHolder sample) throws PlaybackException;

    public abstract void submitCodecData(SampleCodecData codecData, long startPresentationTimeUs) throws PlaybackException;
    public abstract void submitEos(long startPresentationTimeUs) throws PlaybackException;

    /** Returns true if there is no pending samples to be decoded */
    public boolean isDone() {
        return mIsDone;
    }

    public long getLastSubmittedDecodeTimeInNanos() {
        return mLastSubmittedDecodeTimeInNanoseconds;
    }

    public synchronized void flush() {
        mLastCodecData = null;
        mIsDone = false;
        mLastSubmittedDecodeTimeInNanoseconds = 0L;
    }

    /**
     * Audio gets 2 MiB, video 8 MiB, and HEVC video 20 MiB.
     */
    public int getBufferSize() {
        int bufferSize = AUDIO_BUFFER_SIZE;
        if (isVideo()) {
            bufferSize = AVC_VIDEO_BUFFER_SIZE;
            if (mCodecType == NativeCodecTypes.VIDEO_STREAM_HEVC) {
                bufferSize = HEVC_VIDEO_BUFFER_SIZE;
            }
        }
        return bufferSize;
    }

    synchronized public void submitSample(final SampleHolder sample) throws PlaybackException {
        if ((sample.getCodecData() == null) || (sample.getCodecData().getRawBytes() == null)) {
            DLog.errorf("Missing codecData");
            throw new IllegalArgumentException("Missing codecData");
        }

        // Only resubmit codec data when it changed since the last sample.
        if ((mLastCodecData == null) || !mLastCodecData.equals(sample.getCodecData())) {
            // Codec data goes out before the content and carries this sample's presentation time,
            // so subclasses receive it ahead of the sample it applies to.
            submitCodecData(sample.getCodecData(), sample.getPresentationTime());
            mLastCodecData = sample.getCodecData();
        }

        // The decode time is stored before the content is submitted, so it already reflects this
        // sample even if submitSampleContent throws.
        this.mLastSubmittedDecodeTimeInNanoseconds = sample.getDecodeTime();

        submitSampleContent(sample);

        // End of stream follows the flagged sample's content, and mIsDone is set only if submitEos
        // returns normally.
        if (sample.getIsLastInStream()) {
            submitEos(sample.getPresentationTime());
            mIsDone = true;
        }
    }

    /**
     * Returns 0 when there is no info or no region; otherwise the 20-byte footer plus 48 bytes per
     * region, so two regions give 20 + 2*48 = 116.
     */
    public int getEncryptionMetadataLength(@Nullable final SampleEncryptionInfo encryptionInfo) {
        if (encryptionInfo == null) return 0;
        final EncryptedBufferRegion[] regions = encryptionInfo.getEncryptedRegions();
        // no encrypted block just return 0.
        if ((regions == null) || (regions.length == 0)) return 0;

        // encryption metadata size = 20(DRMMetaDataBlock) + n * 48(DRMMetaDataBlock content of each encrypted region)
        final int metaDataLength = DRMMETADATABLOCK_FOOTER_SIZE + (regions.length * DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE);

        if (metaDataLength % BUFFER_ALIGNMENT != 0) {
            throw new IllegalStateException("Encryption region length not 4-byte-aligned");
        }
        return metaDataLength;
    }

    /**
     * Returns null in the same cases where the length is 0. Otherwise it writes into a fresh heap
     * buffer of exactly that length, or into the source buffer's ByteBuffer after calling
     * ensureCapacity with that length.
     */
    public ByteBuffer getEncryptionMetadata(@Nullable final GrowableBuffer sourceBuffer, @Nullable final SampleEncryptionInfo encryptionInfo, int trackid) {
        if (encryptionInfo == null) return null;
        final EncryptedBufferRegion[] regions = encryptionInfo.getEncryptedRegions();
        // no encrypted block just return null.
        if ((regions == null) || (regions.length == 0)) return null;
        final byte[] initializationVector = encryptionInfo.getInitializationVector();

        final int metaDataLength = getEncryptionMetadataLength(encryptionInfo);

        if (sourceBuffer != null) {
            sourceBuffer.ensureCapacity(metaDataLength);
        }

        final ByteBuffer encryptionData;
        if (sourceBuffer == null) {
            encryptionData = ByteBuffer.allocate(metaDataLength);
        }
        else {
            encryptionData = sourceBuffer.getByteBuffer();
        }
        encryptionData.order(ByteOrder.LITTLE_ENDIAN);

        // Each region record is seven ints (28 bytes, including the region's offset and length),
        // then the vector, an 8-byte zero and a 4-byte zero. That totals 40 bytes plus the vector,
        // which matches the 48-byte allowance when the vector is 8 bytes.
        for (final EncryptedBufferRegion region : regions) {
            encryptionData.putInt(45);//sEncryptionMetadataCmdID
            encryptionData.putInt(1); //Flags
            encryptionData.putInt(trackid);//Marker
            encryptionData.putInt(2131755012);//sEncryptionMetadataPSSH

            encryptionData.putInt(25);//sEncryptionMetadataDRMSIZE
            encryptionData.putInt(region.getOffset());
            encryptionData.putInt(region.getLength());
            encryptionData.put(initializationVector);
            //timecode
            encryptionData.putLong(0);
            //sequencenumber
            encryptionData.putInt(0);
        }

        // The closing record is five ints, 20 bytes, matching DRMMETADATABLOCK_FOOTER_SIZE.
        encryptionData.putInt(0);//sEncryptionMetadataCmdID
        encryptionData.putInt(1); //Flags
        encryptionData.putInt(trackid);//Marker
        encryptionData.putInt(0);//sEncryptionMetadataPSSH

        encryptionData.putInt(0);

        ((Buffer) encryptionData).clear();

        // clear sets the position to 0 and the limit to capacity rather than to the metadata
        // length, so callers take the size from getEncryptionMetadataLength.
        return encryptionData;
    }
}
