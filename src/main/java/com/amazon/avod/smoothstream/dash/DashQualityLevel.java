/*
 * Holds one DASH representation's attributes, which the constructor copies once from native code
 * through DashManifestJni into final fields. Segment URLs are built by putting a segment number
 * into the media template through buildUri. The native handle is kept for callers but plays no
 * part in equality, so two instances read from different handles with the same attributes compare
 * equal and hash alike.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.smoothstream.DashManifestUtil;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of {@link QualityLevel} for DASH
 */
public class DashQualityLevel implements QualityLevel {

    /**
     * Decides where the time scale is read from, and takes part in equals and hashCode.
     */
    private final boolean mIsSegmentTemplateBased;
    private final String mFragmentInitialization;
    private final String mFragmentMedia;
    private final String mBaseUrl;
    private final long mTimeScale;
    private final String mInitRange;
    private final int mBitrate;
    private final String mFourCC;
    private final boolean mIsHdr;
    private final String mCodecData;
    private final int mNalUnitlengthField;
    private final int mInitSize;
    private final int mMaxWidth;
    private final int mMaxHeight;
    private final int mAudioTag;
    private final int mNumChannels;
    @Nullable
    private final String mAudioChannelConfiguration;
    private final int mSampleRate;
    private final int mBitsPerSample;
    private final long mQualityLevelHandle; // a pointer to quality level in native code
    /**
     * Boxed so that native code can report no frame rate; getFrameRate turns null into 0.
     */
    private final Float mFrameRate;

    public DashQualityLevel(@Nonnull final DashManifestJni manifestJni, final long qualityLevelHandle, final boolean isSegmentTemplateBased) {
        Preconditions.checkNotNull(manifestJni, "manifestJni");
        mIsSegmentTemplateBased = isSegmentTemplateBased;
        mQualityLevelHandle = qualityLevelHandle;

        // Every attribute is read here, so the handle must be valid while the constructor runs;
        // the getters never call back into native code.
        mFragmentInitialization = manifestJni.getInitializationFromSegmentTemplate(qualityLevelHandle);
        mFragmentMedia = manifestJni.getMediaFromSegmentTemplate(qualityLevelHandle);
        mBaseUrl = manifestJni.getBaseUrlFromRepresentation(qualityLevelHandle);
        // Representations built on a segment template take their time scale from the template, and
        // all others take it from the quality level itself.
        mTimeScale = mIsSegmentTemplateBased
                ? manifestJni.getQualityLevelTimeScaleFromSegmentTemplate(qualityLevelHandle)
                : manifestJni.getQualityLevelTimeScale(qualityLevelHandle);
        mInitRange = manifestJni.getQualityLevelInitRange(qualityLevelHandle);
        mBitrate = manifestJni.getQualityLevelBitrate(qualityLevelHandle);
        mFourCC = manifestJni.getQualityLevelFourCC(qualityLevelHandle);
        mIsHdr = manifestJni.isHdr(qualityLevelHandle);
        mCodecData = manifestJni.getQualityLevelCodecData(qualityLevelHandle);
        mNalUnitlengthField = manifestJni.getQualityLevelNalUnitLengthField(qualityLevelHandle);
        mMaxWidth = manifestJni.getQualityLevelMaxWidth(qualityLevelHandle);
        mMaxHeight = manifestJni.getQualityLevelMaxHeight(qualityLevelHandle);
        mAudioTag = manifestJni.getQualityLevelAudioTag(qualityLevelHandle);
        mNumChannels = manifestJni.getQualityLevelNumChannels(qualityLevelHandle);
        mAudioChannelConfiguration = manifestJni.getAudioChannelConfiguration(qualityLevelHandle);
        mSampleRate = manifestJni.getQualityLevelSampleRate(qualityLevelHandle);
        mBitsPerSample = manifestJni.getQualityLevelBitsPerSample(qualityLevelHandle);
        mInitSize = manifestJni.getQualityLevelInitFragmentSize(qualityLevelHandle);
        mFrameRate = manifestJni.getQualityLevelFrameRate(qualityLevelHandle);
    }

    @Nullable
    /* package */ String getBaseUrl() {
        return mBaseUrl;
    }

    @Nullable
    /* package */ String getFragmentInitialization() {
        return mFragmentInitialization;
    }

    /**
     * Delegates to buildUri and uses the start time as the value put in place of the Number token.
     */
    @Nullable
    /* package */ String getFragmentMedia(final int startTime) {
        return buildUri(startTime);
    }

    /*package*/
    @Nullable
    String buildUri(final int time) {
        // Only Number templates are expanded, and null media or a template without "$Number" gives
        // null. The token spans from the first '$' to the last '$', both included, so everything
        // between them is replaced.
        if (mFragmentMedia != null && mFragmentMedia.contains("$Number")) {
            final String token = mFragmentMedia.substring(mFragmentMedia.indexOf("$"), mFragmentMedia.lastIndexOf("$") + 1);
            int formatCharIndex = token.indexOf('%');
            String formatSpecifier = "%d";
            // The token starts with '$' at index 0, so any '%' in it lies at index 1 or later, and
            // this test holds whenever a format is given.
            if (formatCharIndex > 0) {
                // The specifier runs from the '%' up to, but not including, the closing '$'. In
                // "$Number%05d$", '%' is at index 7, so the specifier is "%05d".
                formatSpecifier = token.substring(formatCharIndex, token.length() - 1);
            }
            // With time 42, "seg-$Number$.m4s" uses the default "%d" and gives "seg-42.m4s", while
            // "seg-$Number%05d$.m4s" gives "seg-00042.m4s".
            final String formattedTime = String.format(formatSpecifier, time);
            return mFragmentMedia.replace(token, formattedTime);
        }
        return null;
    }

    public String getInitRange() {
        return mInitRange;
    }

    public int getInitSize() {
        return mInitSize;
    }

    @Override
    public long getTimeScale() {
        return mTimeScale;
    }

    @Override
    public int getBitrate() {
        return mBitrate;
    }

    @Override
    public String getFourCC() {
        return mFourCC;
    }

    /**
     * True if this quality level is HDR video quality level.
     */
    public boolean isHdr() {
        return mIsHdr;
    }

    @Override
    public String getCodecData() {
        return mCodecData;
    }

    @Override
    public int getNalUnitlengthField() {
        return mNalUnitlengthField;
    }

    @Override
    public String toString() {
        // For example, FourCC "AVC1" at bitrate 1500000 prints "AVC1@1500000".
        return String.format("%s@%d", getFourCC(), getBitrate());
    }

    public boolean isHD() {
        // The height is passed first and the width second.
        return DashManifestUtil.isHDQuality(getMaxHeight(), getMaxWidth());
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Nonnull
    public AudioFormat getAudioFormat() {
        // The channel configuration may be null and is passed on unchanged together with the
        // FourCC.
        return AudioTrackUtils.convertFourCCToAudioFormat(getFourCC(), mAudioChannelConfiguration);
    }

    public int getAudioTag() {
        return mAudioTag;
    }

    public int getNumChannels() {
        return mNumChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public long getQualityLevelHandle() {
        return mQualityLevelHandle;
    }

    /**
     * Get frame rate in terms of frames per second
     */
    @Override
    public float getFrameRate() {
        // Unboxes the rate when present, so a missing rate reads as 0 frames per second.
        return mFrameRate != null ? mFrameRate : 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals a DashQualityLevel,
        // and the cast below cannot fail.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final DashQualityLevel that = (DashQualityLevel) o;

        // Primitive fields are compared first, then the nullable strings, where null matches only
        // null. mQualityLevelHandle and mFrameRate are never compared.
        if (mIsSegmentTemplateBased != that.mIsSegmentTemplateBased) {
            return false;
        }
        if (getTimeScale() != that.getTimeScale()) {
            return false;
        }
        if (getBitrate() != that.getBitrate()) {
            return false;
        }
        if (getNalUnitlengthField() != that.getNalUnitlengthField()) {
            return false;
        }
        if (getInitSize() != that.getInitSize()) {
            return false;
        }
        if (getMaxWidth() != that.getMaxWidth()) {
            return false;
        }
        if (getMaxHeight() != that.getMaxHeight()) {
            return false;
        }
        if (getAudioTag() != that.getAudioTag()) {
            return false;
        }
        if (getNumChannels() != that.getNumChannels()) {
            return false;
        }
        if (getSampleRate() != that.getSampleRate()) {
            return false;
        }
        if (getBitsPerSample() != that.getBitsPerSample()) {
            return false;
        }
        if (isHdr() != that.isHdr()) {
            return false;
        }
        if (mFragmentInitialization != null
                ? !mFragmentInitialization.equals(that.mFragmentInitialization)
                : that.mFragmentInitialization != null) {
            return false;
        }
        if (mFragmentMedia != null ? !mFragmentMedia.equals(that.mFragmentMedia) : that.mFragmentMedia != null) {
            return false;
        }
        if (mBaseUrl != null ? !mBaseUrl.equals(that.mBaseUrl) : that.mBaseUrl != null) {
            return false;
        }
        if (getFourCC() != null ? !getFourCC().equals(that.getFourCC()) : that.getFourCC() != null) {
            return false;
        }
        if (mAudioChannelConfiguration != null
                ? !mAudioChannelConfiguration.equals(that.mAudioChannelConfiguration)
                : that.mAudioChannelConfiguration != null) {
            return false;
        }
        if (getCodecData() != null ? !getCodecData().equals(that.getCodecData()) : that.getCodecData() != null) {
            return false;
        }
        // The last string check returns its result directly rather than falling through to a
        // separate true.
        return getInitRange() != null ? getInitRange().equals(that.getInitRange()) : that.getInitRange() == null;

    }

    @Override
    public int hashCode() {
        int result;
        // Starts from the template flag and folds in each further field as 31 times the running
        // value plus the field's hash.
        result = (mIsSegmentTemplateBased ? 1 : 0);
        // The 64-bit time scale is folded by XOR of its high and low halves. A time scale of
        // 10000000 has a zero high half, so it adds 10000000 unchanged.
        result = 31 * result + (int) (getTimeScale() ^ (getTimeScale() >>> 32));
        // The fields hashed are exactly those compared in equals, so equal instances hash equally,
        // and each null string adds 0.
        result = 31 * result + (mFragmentInitialization != null ? mFragmentInitialization.hashCode() : 0);
        result = 31 * result + (mFragmentMedia != null ? mFragmentMedia.hashCode() : 0);
        result = 31 * result + (mBaseUrl != null ? mBaseUrl.hashCode() : 0);
        result = 31 * result + getBitrate();
        result = 31 * result + (getFourCC() != null ? getFourCC().hashCode() : 0);
        result = 31 * result + (mAudioChannelConfiguration != null ? mAudioChannelConfiguration.hashCode() : 0);
        result = 31 * result + (getCodecData() != null ? getCodecData().hashCode() : 0);
        result = 31 * result + getNalUnitlengthField();
        result = 31 * result + getInitSize();
        result = 31 * result + getMaxWidth();
        result = 31 * result + getMaxHeight();
        result = 31 * result + getAudioTag();
        result = 31 * result + getNumChannels();
        result = 31 * result + getSampleRate();
        result = 31 * result + getBitsPerSample();
        result = 31 * result + (getInitRange() != null ? getInitRange().hashCode() : 0);
        // The HDR flag adds 1 or 0 last, which matches its place among the checks in equals.
        result = 31 * result + (isHdr() ? 1 : 0);
        return result;
    }
}
