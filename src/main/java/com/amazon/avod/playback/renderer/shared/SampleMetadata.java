/*
 * Records one sample's fields for the native layer, carrying either parsed SampleEncryptionInfo or
 * a raw encryption metadata buffer, but not both. The private constructor, reached through the
 * static factories, stores encryption info and leaves raw metadata null. The public constructor,
 * also used by newSampleMetaDataWithRawEncryptionInfo, requires raw metadata and leaves encryption
 * info null. All factories that take SampleEncryptionInfo route through the private
 * newSampleMetaData, which stores a deep copy. clearSampledata drops the buffer references while
 * keeping sizes, timing, flags and encryption info.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder class for sample meta data allowing us to break samples down into individual fields.  This is used
 * mainly as a transport solution when one needs to pass sample data across the JNI layer without having to copy the
 * entire sample object over.
 */
public class SampleMetadata {
    private final SampleType mSampleType;
    private final int mSize;
    private final long mPresentationTimeUs;
    private final int mFlags;
    /**
     * Set by callers, or 0 in the factories that do not take it.
     */
    private final int mSampleCodecDataLength;
    /**
     * Holds a copy made in the private factory, or null when absent or when raw metadata is used.
     */
    private final SampleEncryptionInfo mSampleEncryptionInfo;
    private final int mSampleBitrate;
    /**
     * Not final so that clearSampledata can drop these references.
     */
    private byte[] mCodecData;
    private ByteBuffer mSampleData;
    private ByteBuffer mEncryptionMetaData;
    private int mEncryptionMetadatalength;
    private URL mFragmentUrl;

    private SampleMetadata(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            SampleEncryptionInfo sampleEncryptionInfo,
            int sampleBitrate,
            @Nullable byte[] codecData,
            @Nullable ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {
        // Every construction path requires a sample type and throws NullPointerException without
        // one.
        mSampleType = Preconditions.checkNotNull(sampleType,"sampleType");
        mSize = size;
        mPresentationTimeUs = presentationTimeUs;
        mFlags = flags;
        mSampleCodecDataLength = sampleCodecDataLength;
        mSampleEncryptionInfo = sampleEncryptionInfo;
        mSampleBitrate = sampleBitrate;
        mCodecData = codecData;
        mSampleData = sampleData;
        // Raw metadata is never set through this constructor.
        mEncryptionMetaData = null;
        mEncryptionMetadatalength = 0;
        mFragmentUrl = fragmentUrl;
    }

    public SampleMetadata(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            @Nonnull ByteBuffer encryptionMetaData,
            int encryptionMetadatalength,
            int sampleBitrate,
            byte[] codecData,
            ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {
        mSampleType = Preconditions.checkNotNull(sampleType,"sampleType");
        mSize = size;
        mPresentationTimeUs = presentationTimeUs;
        mFlags = flags;
        mSampleCodecDataLength = sampleCodecDataLength;
        // Raw metadata is mandatory here and parsed encryption info is always left null.
        mEncryptionMetaData = Preconditions.checkNotNull(encryptionMetaData, "encryptionMetaData");
        mEncryptionMetadatalength = encryptionMetadatalength;
        mSampleBitrate = sampleBitrate;
        mCodecData = codecData;
        mSampleData = sampleData;
        mSampleEncryptionInfo = null;
        mFragmentUrl = fragmentUrl;
    }

    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            SampleEncryptionInfo sampleEncryptionInfo,
            int sampleBitrate,
            @Nullable URL fragmentUrl) {
        // Rejects null here, so the private factory always produces a copied encryption info for
        // this path.
        Preconditions.checkNotNull(sampleEncryptionInfo,"sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, sampleEncryptionInfo, sampleBitrate, null, null, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaData(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleBitrate,
            @Nullable URL fragmentUrl) {
        // No codec data length, encryption info, codec data or sample buffer.
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, 0, null, sampleBitrate, null, null, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            SampleEncryptionInfo sampleEncryptionInfo,
            int sampleBitrate,
            byte[] codecData,
            ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {
        // Same null check as the shorter overload, but also keeps codec data and the sample
        // buffer.
        Preconditions.checkNotNull(sampleEncryptionInfo,"sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, sampleEncryptionInfo, sampleBitrate, codecData, sampleData, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaDataWithRawEncryptionInfo(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            ByteBuffer encryptionMetaData,
            int encryptionMetadataLength,
            int sampleBitrate,
            byte[] codecData,
            ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {

        // Duplicates the constructor's check so the failure happens before construction.
        Preconditions.checkNotNull(encryptionMetaData,"encryptionMetaData");

        return new
                SampleMetadata(size,
                presentationTimeUs,
                flags,
                sampleType,
                sampleCodecDataLength,
                encryptionMetaData,
                encryptionMetadataLength,
                sampleBitrate,
                codecData,
                sampleData,
                fragmentUrl);
    }

    public static SampleMetadata newSampleMetaData(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleBitrate,
            byte[] codecData,
            ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {

        // Unencrypted form with codec data and sample buffer; codec data length is 0.
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, 0, null, sampleBitrate, codecData, sampleData, fragmentUrl);
    }

    public int getSize() {
        return mSize;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    public int getFlags() {
        return mFlags;
    }

    @Nonnull
    public SampleType getSampleType() {
        return mSampleType;
    }

    @Nullable
    public ByteBuffer getSampleData() {
        return mSampleData;
    }

    /**
     * clearSampledata frees up references to the native buffers once we're done with the data so it can be freed.
     */
    public void clearSampledata()  {
        // Size, timing, flags, type, bitrate, codec data length, encryption info and fragment URL
        // are kept.
        mSampleData = null;
        mCodecData = null;
        mEncryptionMetaData = null;
        mEncryptionMetadatalength = 0;
    }

    @Nullable
    public ByteBuffer getRawEncryptionMetaData() {
        return mEncryptionMetaData;
    }

    public int getRawEncryptionMetaDataLength()
    {
        return mEncryptionMetadatalength;
    }

    @Nullable
    public byte[] getCodecData() {
        return mCodecData;
    }

    public int getSampleCodecDataLength() {
        return mSampleCodecDataLength;
    }

    public SampleEncryptionInfo getSampleEncryptionInfo() {
        return mSampleEncryptionInfo;
    }

    public int getSampleBitrate() {
        return mSampleBitrate;
    }

    @Nullable
    public URL getFragmentUrl() {
        return mFragmentUrl;
    }

    /**
     * Builds new region and initialization vector arrays so later changes to the caller's arrays
     * do not reach this object; null encryption info stays null.
     */
    private static SampleMetadata newSampleMetaData(
            int size,
            long presentationTimeUs,
            int flags,
            SampleType sampleType,
            int sampleCodecDataLength,
            SampleEncryptionInfo sampleEncryptionInfo,
            int sampleBitrate,
            byte[] codecData,
            ByteBuffer sampleData,
            @Nullable URL fragmentUrl) {

        SampleEncryptionInfo sampleEncryptionInfoCopy = null;

        // Make a defensive copy of the SampleEncryptionInfo data.
        if (sampleEncryptionInfo != null) {
            final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.getEncryptedRegions();

            final EncryptedBufferRegion[] encryptedRegionsCopy = new EncryptedBufferRegion[encryptedRegions.length];

            for (int index = 0; index < encryptedRegions.length; index++) {
                // Each region is rebuilt from its offset and length.
                encryptedRegionsCopy[index] = new EncryptedBufferRegion(encryptedRegions[index].getOffset(), encryptedRegions[index].getLength());
            }

            final byte[] initializationVector = sampleEncryptionInfo.getInitializationVector();

            final byte[] initializationVectorCopy = new byte[initializationVector.length];

            // Copies every element, whatever the declared vector length.
            for (int index = 0; index < initializationVector.length; index++) {
                initializationVectorCopy[index] = initializationVector[index];
            }

            // Kept separately from the array, so the stored length need not equal the copy's array
            // length.
            final int initializationVectorLength = sampleEncryptionInfo.getInitializationVectorLength();

            sampleEncryptionInfoCopy = new SampleEncryptionInfo(encryptedRegionsCopy, initializationVectorCopy, initializationVectorLength);
        }

        return new SampleMetadata(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, sampleEncryptionInfoCopy, sampleBitrate, codecData, sampleData, fragmentUrl);
    }
}
