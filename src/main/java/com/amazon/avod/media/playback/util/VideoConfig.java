/*
 * Holds the video settings that VideoRenderer.configureCodecs takes: initial and maximum
 * resolutions, optional codec sample data, HDR and dynamic-resolution flags, display aspect ratio
 * and maximum frame rate. All fields are final and set once in the constructor, and each getter
 * returns one of them unchanged. The seven-argument constructor delegates to the eight-argument
 * one with a frame rate of 0. The four-character code goes to the superclass.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class VideoConfig extends CodecConfig {
    /**
     * Never null, since the constructor rejects null for both resolutions.
     */
    private final VideoResolution mInitialVideoResolution;
    private final VideoResolution mMaxVideoResolution;
    private final SampleCodecData mSampleCodecData;
    private final boolean mIsHdrEnabled;
    /**
     * Returned by isDynamic but left out of toString, so it does not show in logged configs.
     */
    private final boolean mIsDynamic;

    /**
     * Stored without any range check, so zero or negative values pass through as given.
     */
    private final double mDisplayAspectRatio;
    /**
     * Holds 0 for any config built with the seven-argument constructor.
     */
    private final float mMaxFrameRate;


    public VideoConfig(@Nonnull final String fourCC,
                       @Nonnull final VideoResolution initialVideoResolution,
                       @Nonnull final VideoResolution maxVideoResolution,
                       @Nullable final SampleCodecData sampleCodecData,
                       final boolean isHdrEnabled,
                       final boolean isDynamic,
                       final double displayAspectRatio) {
        // A config built here reports getMaxFrameRate() == 0.f, so callers cannot tell it apart
        // from an explicit 0.
        this(fourCC, initialVideoResolution, maxVideoResolution, sampleCodecData, isHdrEnabled, isDynamic, displayAspectRatio, 0.f);
    }

    public VideoConfig(@Nonnull final String fourCC,
                       @Nonnull final VideoResolution initialVideoResolution,
                       @Nonnull final VideoResolution maxVideoResolution,
                       @Nullable final SampleCodecData sampleCodecData,
                       final boolean isHdrEnabled,
                       final boolean isDynamic,
                       final double displayAspectRatio,
                       final float maxFrameRate) {
        super(fourCC);
        // A null resolution throws NullPointerException with the argument name as its message. The
        // superclass constructor has already run by this point.
        mInitialVideoResolution = Preconditions.checkNotNull(initialVideoResolution, "initialVideoResolution");
        mMaxVideoResolution = Preconditions.checkNotNull(maxVideoResolution, "maxVideoResolution");
        // No check here, so a null value is kept and reaches getSampleCodecData.
        mSampleCodecData = sampleCodecData;
        mIsHdrEnabled = isHdrEnabled;
        mIsDynamic = isDynamic;
        mDisplayAspectRatio = displayAspectRatio;
        mMaxFrameRate = maxFrameRate;
    }

    /**
     * @return the initial video resolution
     */
    @Nonnull
    public VideoResolution getVideoResolution() {
        return mInitialVideoResolution;
    }

    /**
     * @return maximum video resolution that will be used for playback
     */
    @Nonnull
    public VideoResolution getMaxVideoResolution() {
        return mMaxVideoResolution;
    }

    /**
     * Null when no codec data was supplied; toString prints "Absent" instead.
     */
    @Nullable
    public SampleCodecData getSampleCodecData() {
        return mSampleCodecData;
    }

    /**
     * Indicates if HDR is enabled.
     *
     * @return true if HDR is enabled
     */
    public boolean isHdrEnabled() {
        return mIsHdrEnabled;
    }

    /**
     * @return the display aspect ratio
     */
    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    /**
     * @return the max frame rate.
     */
    public float getMaxFrameRate() {
        return mMaxFrameRate;
    }

    /**
     * @return true if resolution can be different from initial and maximum values, false otherwise.
     */
    public boolean isDynamic() {
        return mIsDynamic;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("FourCC", this.getFourCC())
                .add("InitialVideoResolution", this.getVideoResolution())
                .add("MaxVideoResolution", this.getMaxVideoResolution())
                .add("CodecPrivateData", this.getSampleCodecData() != null ? this.getSampleCodecData() : "Absent")
                .add("IsHdrEnabled", this.isHdrEnabled())
                .add("DisplayAspectRatio", this.getDisplayAspectRatio())
                .add("MaxFrameRate", this.getMaxFrameRate())
                .toString();
    }

}
