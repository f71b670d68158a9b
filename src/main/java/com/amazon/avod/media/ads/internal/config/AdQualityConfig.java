/*
 * Reads the limits for playable ad media from configuration keys, each with a default: minimum and
 * maximum horizontal and vertical resolution, lowest and highest bitrate, and the bandwidth
 * padding fraction. One instance is built lazily through getInstance. The defaults for the maximum
 * resolutions come from the screen size of the device configuration passed on that first call.
 * Each getter returns the current value of its configuration value.
 */
package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Limits on the ad media files that may be played: resolution, bitrate (in bits per second) and
 * the share of the measured bandwidth kept free. The largest resolution defaults to the device's
 * screen in its longer (horizontal) and shorter (vertical) side.
 */
public class AdQualityConfig extends MediaConfigBase {
    private static AdQualityConfig sInstance;

    private final ConfigurationValue<Integer> mMinimumHorizontalResolution = newIntConfigValue("ads_minimumPlayableHorizontalResolution", 0);
    private final ConfigurationValue<Integer> mMaximumHorizontalResolution;
    private final ConfigurationValue<Integer> mMinimumVerticalResolution = newIntConfigValue("ads_minimumPlayableVerticalResolution", 0);
    private final ConfigurationValue<Integer> mMaximumVerticalResolution;
    private final ConfigurationValue<Integer> mLowestBitrate = newIntConfigValue("ads_lowestPlayableBitrate", 0);
    /**
     * The default is 8000000 bits per second, which is 8 Mbps.
     */
    private final ConfigurationValue<Integer> mHighestBitrate = newIntConfigValue("ads_highestPlayableBitrate", 8_000_000);
    private final ConfigurationValue<Float> mBitratePadding = newFloatConfigValue("ads_bitratePaddingPercentage", 0.2f);

    @Nonnull
    public static synchronized AdQualityConfig getInstance(@Nonnull final DeviceConfiguration deviceConfiguration) {
        // getInstance is synchronized, so only one instance is built. Later calls ignore their
        // argument, so the screen size used is always the one from the first call.
        if (sInstance == null) {
            sInstance = new AdQualityConfig(Preconditions.checkNotNull(deviceConfiguration, "deviceConfiguration"));
        }
        return sInstance;
    }

    private AdQualityConfig(@Nonnull final DeviceConfiguration deviceConfiguration) {
        final int width = deviceConfiguration.getScreenWidth();
        final int height = deviceConfiguration.getScreenHeight();
        // The longer screen side bounds the horizontal resolution and the shorter side the
        // vertical one. A 1080x1920 portrait reading therefore gives defaults of 1920 and 1080,
        // the same as a 1920x1080 landscape reading.
        mMaximumHorizontalResolution = newIntConfigValue("ads_maximumPlayableHorizontalResolution", Math.max(width, height));
        mMaximumVerticalResolution = newIntConfigValue("ads_maximumPlayableVerticalResolution", Math.min(width, height));
    }

    public int getMinimumPlayableHorizontalResolution() {
        return mMinimumHorizontalResolution.getValue();
    }

    public int getMaximumPlayableHorizontalResolution() {
        return mMaximumHorizontalResolution.getValue();
    }

    public int getMinimumPlayableVerticalResolution() {
        return mMinimumVerticalResolution.getValue();
    }

    public int getMaximumPlayableVerticalResolution() {
        return mMaximumVerticalResolution.getValue();
    }

    public int getLowestPlayableBitrate() {
        return mLowestBitrate.getValue();
    }

    public int getHighestPlayableBitrate() {
        return mHighestBitrate.getValue();
    }

    /**
     * @return the fraction (0.2 for 20%) of the average bandwidth that an ad's bitrate leaves free.
     */
    public float getBitratePaddingPercentage() {
        return mBitratePadding.getValue();
    }
}
