/*
 * Base for quality limits. A subclass passes a prefix and gets six integer settings, a minimum and
 * a maximum each for bitrate, horizontal resolution and vertical resolution, returned as closed
 * Guava ranges. Defaults run from 0 to Integer.MAX_VALUE, so every value lies inside until a
 * server sets an end.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * The video qualities a player may pick from: a bitrate range (bits per second) and horizontal and vertical
 * resolution ranges, each end a setting named after the subclass's prefix (e.g. "heuristic_maxBitrate").
 * By default every quality is allowed.
 */
public abstract class VideoQualityConfig extends MediaConfigBase {
    private final ConfigurationValue<Integer> mMinBitrate;
    private final ConfigurationValue<Integer> mMaxBitrate;
    private final ConfigurationValue<Integer> mMinHorizontalResolution;
    private final ConfigurationValue<Integer> mMaxHorizontalResolution;
    private final ConfigurationValue<Integer> mMinVerticalResolution;
    private final ConfigurationValue<Integer> mMaxVerticalResolution;

    /**
     * The prefix begins every key: prefix "playback" gives keys "playback_minBitrate" through
     * "playback_maxVerticalResolution".
     */
    protected VideoQualityConfig(@Nonnull final DeviceConfiguration deviceConfig, @Nonnull final String prefix) {
        Preconditions.checkNotNull(deviceConfig, "deviceConfig");
        Preconditions.checkNotNull(prefix, "prefix");
        mMinBitrate = newIntConfigValue(prefix + "_minBitrate", 0);
        mMaxBitrate = newIntConfigValue(prefix + "_maxBitrate", Integer.MAX_VALUE);
        mMinHorizontalResolution = newIntConfigValue(prefix + "_minHorizontalResolution", 0);
        mMaxHorizontalResolution = newIntConfigValue(prefix + "_maxHorizontalResolution", Integer.MAX_VALUE);
        mMinVerticalResolution = newIntConfigValue(prefix + "_minVerticalResolution", 0);
        mMaxVerticalResolution = newIntConfigValue(prefix + "_maxVerticalResolution", Integer.MAX_VALUE);
    }

    @Nonnull
    public Range<Integer> getBitrateRange() {
        // Range.closed includes both ends, so min 500000 and max 3000000 admit those exact
        // bitrates too; if a server sets min above max, closed() throws IllegalArgumentException.
        return Range.closed(mMinBitrate.getValue(), mMaxBitrate.getValue());
    }

    @Nonnull
    public Range<Integer> getHorizontalResolutionRange() {
        // Built the same way from the horizontal pair, with both ends read fresh and the same
        // min-above-max exception.
        return Range.closed(mMinHorizontalResolution.getValue(), mMaxHorizontalResolution.getValue());
    }

    @Nonnull
    public Range<Integer> getVerticalResolutionRange() {
        // Same again for the vertical pair.
        return Range.closed(mMinVerticalResolution.getValue(), mMaxVerticalResolution.getValue());
    }
}
