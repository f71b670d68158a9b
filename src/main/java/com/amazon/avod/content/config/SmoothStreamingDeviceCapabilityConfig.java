/*
 * Holds eight integer settings behind the shared INSTANCE, each read by a getter that returns its
 * value's getValue() with nothing stored or derived in this class. The package-private constructor
 * leaves INSTANCE as the way code outside the package reaches them.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Server-overridable settings that cap the streamed bitrate by what the device's CPU can decode:
 * the core frequency thresholds (MHz) and the bitrates (bits per second) of single and dual core
 * devices below and above them.
 */
public class SmoothStreamingDeviceCapabilityConfig extends MediaConfigBase {
    public static final SmoothStreamingDeviceCapabilityConfig INSTANCE = new SmoothStreamingDeviceCapabilityConfig();

    /**
     * Both the lowest playback bitrate and the low-end starting bitrate default to 300000, below
     * every core-count bitrate default in this class.
     */
    private final ConfigurationValue<Integer> mLowestPlaybackBitrate = newIntConfigValue("playback_lowestPlaybackBitrate", 300000);
    private final ConfigurationValue<Integer> mLowEndDeviceStartingBitrate = newIntConfigValue("playback_lowEndDeviceStartingBitrate", 300000);
    /**
     * Both thresholds default to 1000 MHz; each has its own key and getter, so overriding one
     * leaves the other at its own value.
     */
    private final ConfigurationValue<Integer> mSingleCoreNominalFrequencyThresholdInMHz = newIntConfigValue("playback_singleCoreNominalFrequencyThresholdInMHz", 1000);
    private final ConfigurationValue<Integer> mDualCoreNominalFrequencyThresholdInMHz = newIntConfigValue("playback_dualCoreNominalFrequencyThresholdInMHz", 1000);
    /**
     * Defaults rise from 500000 for single core low, to 1000000 for both single core high and dual
     * core low, up to 2500000 for dual core high.
     */
    private final ConfigurationValue<Integer> mSingleCoreLowBitrate = newIntConfigValue("playback_singleCoreLowBitrate", 500000);
    private final ConfigurationValue<Integer> mSingleCoreHighBitrate = newIntConfigValue("playback_singleCoreHighBitrate", 1000000);
    private final ConfigurationValue<Integer> mDualCoreLowBitrate = newIntConfigValue("playback_dualCoreLowBitrate", 1000000);
    private final ConfigurationValue<Integer> mDualCoreHighBitrate = newIntConfigValue("playback_dualCoreHighBitrate", 2500000);

    SmoothStreamingDeviceCapabilityConfig() {
    }

    public int getLowestPlaybackBitrate() {
        return mLowestPlaybackBitrate.getValue();
    }

    public int getLowEndDeviceStartingBitrate() {
        return mLowEndDeviceStartingBitrate.getValue();
    }

    public int getSingleCoreNominalFrequencyThresholdInMHz() {
        return mSingleCoreNominalFrequencyThresholdInMHz.getValue();
    }

    public int getDualCoreNominalFrequencyThresholdInMHz() {
        return mDualCoreNominalFrequencyThresholdInMHz.getValue();
    }

    public int getSingleCoreLowBitrate() {
        return mSingleCoreLowBitrate.getValue();
    }

    public int getSingleCoreHighBitrate() {
        return mSingleCoreHighBitrate.getValue();
    }

    public int getDualCoreLowBitrate() {
        return mDualCoreLowBitrate.getValue();
    }

    public int getDualCoreHighBitrate() {
        return mDualCoreHighBitrate.getValue();
    }
}
