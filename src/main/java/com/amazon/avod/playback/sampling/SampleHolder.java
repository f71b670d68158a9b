package com.amazon.avod.playback.sampling;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nullable;

/**
 * Container for sample data and associated information, delivered to the output surface(s).
 */
public class SampleHolder {
    /**
     * A reusable holder. Each setSample overwrites every field except the encryption info.
     */
    private ByteBuffer mData; // no @Nonnull due to possible null in releaseSample()
    private int mSize;
    private long mDecodeTime;
    private long mPresentationTime;
    private long mDuration;
    private int mBitrate;
    private SampleCodecData mCodecData;

    private SampleType mType;
    private SampleEncryptionInfo mEncryptionInfo;
    private boolean mIsLastInStream;
    private boolean mIsLastinFragment;
    private long mAvSyncOffsetInNanoseconds;
    private boolean mNeedsBacking;

    @Nullable
    private URL mFragmentUrl;

    /* @return the sample data */
    public ByteBuffer getData() {
        return mData;
    }

    /* @return the size of the sample data */
    public int getSize() {
        return mSize;
    }

    /* @return the decode time of the sample data */
    public long getDecodeTime() {
        return mDecodeTime;
    }

    /* @return the presentation time of the sample data */
    public long getPresentationTime() {
        return mPresentationTime;
    }

    /* @return the A/V sync offset of the sample data in nanoseconds */
    public long getAvSyncOffsetInNanoseconds() {
        return mAvSyncOffsetInNanoseconds;
    }

    /* @return the duration of the sample data */
    public long getDuration() {
        return mDuration;
    }

    public boolean getNeedsBacking() {
        return mNeedsBacking;
    }

    /**
     * @return the URL of the fragment needed to retrieve this data sample, may be null.
     */
    @Nullable
    public URL getFragmentUrl() {
        return mFragmentUrl;
    }

    public SampleEncryptionInfo getEncryptionInfo() {
        return mEncryptionInfo;
    }

    public void setEncryptionInfo(final SampleEncryptionInfo encryptionInfo) {
        mEncryptionInfo = encryptionInfo;
    }

    public boolean getIsLastInStream() {
        return mIsLastInStream;
    }

    public boolean getIsLastinFragment() {
        return mIsLastinFragment;
    }

    /* @return the codec private data of the sample */
    public SampleCodecData getCodecData() {
        return mCodecData;
    }

    /* @return The type of the sample  */
    public SampleType getType() {
        return mType;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /**
     * Only the data and size are cleared. Times, type, flags, codec data, URL and encryption info
     * keep their last values.
     */
    public void releaseSample() {
        mData = null;
        mSize = 0;
    }

    /**
     * Same as the full overload, with an A/V sync offset of 0 nanoseconds.
     */
    public void setSample(final ByteBuffer data, final int size, final long decodeTime, final long presentationTime,
            final long duration, final boolean isLastInStream, final boolean isLastInFragment, final SampleCodecData codecData,
            final int bitrate, final SampleType type, final boolean needsBacking, @Nullable final URL fragmentUrl) {
        setSample(data, size, decodeTime, presentationTime, duration, 0L, isLastInStream, isLastInFragment, codecData,
                  bitrate, type, needsBacking, fragmentUrl);
    }

    /**
     * The encryption info is not touched here. A reused holder keeps the previous sample's
     * encryption info until setEncryptionInfo is called.
     */
    public void setSample(final ByteBuffer data, final int size, final long decodeTime, final long presentationTime,
                          final long duration, final long avSyncOffsetInNanoseconds, final boolean isLastInStream,
                          final boolean isLastInFragment, final SampleCodecData codecData, final int bitrate,
                          final SampleType type, final boolean needsBacking, @Nullable final URL fragmentUrl) {
        mData = data;
        mSize = size;
        mDecodeTime = decodeTime;
        mPresentationTime = presentationTime;
        mDuration = duration;
        mAvSyncOffsetInNanoseconds = avSyncOffsetInNanoseconds;
        mIsLastInStream = isLastInStream;
        mIsLastinFragment = isLastInFragment;
        mBitrate = bitrate;
        mType = type;
        mCodecData = codecData;
        mNeedsBacking = needsBacking;
        mFragmentUrl = fragmentUrl;
    }

    /**
     * The sample bytes, size, last-in-stream, last-in-fragment and needs-backing flags are left
     * out of the text.
     */
    @Override
    public String toString() {
        return String.format("{type=%s bitrate=%s codecData=%s decodeTime=%s duration=%s presentationTime=%s encryptionInfo=%s avSyncOffsetInNanoseconds=%s fragmentUri=%s}",
                mType, mBitrate, mCodecData, mDecodeTime, mDuration, mPresentationTime, mEncryptionInfo, mAvSyncOffsetInNanoseconds, mFragmentUrl);
    }
}
