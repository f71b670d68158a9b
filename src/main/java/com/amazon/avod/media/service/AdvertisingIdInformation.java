package com.amazon.avod.media.service;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.playbackresource.PlaybackResourceConfig;
import com.amazon.avod.prs.AdditionalParams;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Advertising ID information and optout status as well as capabilities required by the playback resources service
 */
public class AdvertisingIdInformation implements AdditionalParams {
    /**
     * May be null, in which case no advertising parameters are sent.
     */
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final boolean mShouldAdvertisingIdCollectorUseStaleData;
    private final long mAdvertisingIdCollectorTimeoutInMillis;
    private final boolean mShouldAppendManufacturerInfo;
    private final boolean mShouldAppendModelInfo;
    private final boolean mShouldAppendChipsetInfo;
    private final boolean mShouldAppendOSVersionInfo;
    private final boolean mShouldIncludeBuildParams;
    private final boolean mIsVideoFrameRateOverrideSupported;

    /**
     * Construct an AdvertisingIdInformation object.
     * @param advertisingIdCollector A class capable of providing the advertising id and optout status
     * @param shouldAdvertisingIdCollectorUseStaleData Whether possibly stale data should be used
     * @param advertisingIdCollectorTimeoutInMillis Maximum time to wait for the data
     * @param isVideoFrameRateOverrideSupported Whether a high video frame rate override should be requested
     */
    public AdvertisingIdInformation(@Nullable final AdvertisingIdCollector advertisingIdCollector,
                                    final boolean shouldAdvertisingIdCollectorUseStaleData,
                                    final long advertisingIdCollectorTimeoutInMillis,
                                    final boolean isVideoFrameRateOverrideSupported) {

        // Build parameters are included by default with this constructor.
        this(advertisingIdCollector,
             shouldAdvertisingIdCollectorUseStaleData,
             advertisingIdCollectorTimeoutInMillis,
             true,
             PlaybackResourceConfig.getInstance(),
             isVideoFrameRateOverrideSupported);
    }

    /**
     * Construct an AdvertisingIdInformation object.
     * @param advertisingIdCollector A class capable of providing the advertising id and optout status
     * @param shouldAdvertisingIdCollectorUseStaleData Whether possibly stale data should be used
     * @param advertisingIdCollectorTimeoutInMillis Maximum time to wait for the data
     * @param shouldIncludeBuildParams Whether build params - manufacturer, model, etc., should be included
     * @param isVideoFrameRateOverrideSupported Whether a high video frame rate override should be requested
     */
    public AdvertisingIdInformation(@Nullable final AdvertisingIdCollector advertisingIdCollector,
                                    final boolean shouldAdvertisingIdCollectorUseStaleData,
                                    final long advertisingIdCollectorTimeoutInMillis,
                                    final boolean shouldIncludeBuildParams,
                                    final boolean isVideoFrameRateOverrideSupported) {

        this(advertisingIdCollector,
             shouldAdvertisingIdCollectorUseStaleData,
             advertisingIdCollectorTimeoutInMillis,
             shouldIncludeBuildParams,
             PlaybackResourceConfig.getInstance(),
             isVideoFrameRateOverrideSupported);
    }

    /**
     * Package-private constructor taking an explicit playback resource config.
     */
    AdvertisingIdInformation(@Nullable final AdvertisingIdCollector advertisingIdCollector,
                             final boolean shouldAdvertisingIdCollectorUseStaleData,
                             final long advertisingIdCollectorTimeoutInMillis,
                             final boolean shouldIncludeBuildParams,
                             @Nonnull final PlaybackResourceConfig playbackResourceConfig,
                             final boolean isVideoFrameRateOverrideSupported) {
        mAdvertisingIdCollector = advertisingIdCollector;
        mShouldAdvertisingIdCollectorUseStaleData = shouldAdvertisingIdCollectorUseStaleData;
        mAdvertisingIdCollectorTimeoutInMillis = advertisingIdCollectorTimeoutInMillis;

        // Checked before the flags are read. The flags are copied once, so later config changes do
        // not affect this instance.
        Preconditions.checkNotNull(playbackResourceConfig, "playbackResourceConfig");

        mShouldAppendManufacturerInfo = playbackResourceConfig.shouldAppendManufacturerInfo();
        mShouldAppendModelInfo = playbackResourceConfig.shouldAppendModelInfo();
        mShouldAppendChipsetInfo = playbackResourceConfig.shouldAppendChipsetInfo();
        mShouldAppendOSVersionInfo = playbackResourceConfig.shouldAppendOSVersionInfo();

        mShouldIncludeBuildParams = shouldIncludeBuildParams;

        mIsVideoFrameRateOverrideSupported = isVideoFrameRateOverrideSupported;
    }

    @Override
    @Nonnull
    public Map<String, String> getPostBodyParams() {
        // This type contributes only query string parameters. The post body, terminator id and
        // playback token are always empty or absent.
        return Collections.<String, String>emptyMap();
    }

    @Override
    public boolean hasPostBodyParams() {
        return false;
    }

    @Override
    @Nonnull
    public Map<String, String> getQueryStringParams() {
        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        // The collector is called on every invocation, and each call may wait up to the configured
        // timeout.
        if (mAdvertisingIdCollector != null) {
            final AdvertisingIdCollector.AdvertisingInfo info = mAdvertisingIdCollector.get(mAdvertisingIdCollectorTimeoutInMillis, mShouldAdvertisingIdCollectorUseStaleData);
            // Guava's ImmutableMap rejects null values, so a missing ad id becomes "" and the key
            // is still sent. Opt-out is sent as "true" or "false".
            builder
                    .put("advertisingID", Strings.nullToEmpty(info.getAdId()))
                    .put("optOutAdTracking", info.isOptOut().toString());
        }
        // Returning here drops the device details; the frame-rate override parameter is still
        // added when supported.
        if (!mShouldIncludeBuildParams) {
            if (mIsVideoFrameRateOverrideSupported) {
                builder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
            }
            return builder.build();
        }
        if (mShouldAppendManufacturerInfo) {
            builder.put("manufacturer", android.os.Build.MANUFACTURER);
        }
        if (mShouldAppendModelInfo) {
            builder.put("deviceModel", android.os.Build.MODEL);
        }
        if (mShouldAppendChipsetInfo) {
            // The chipset is reported from Build.BOARD.
            builder.put("deviceChipset", android.os.Build.BOARD);
        }
        if (mShouldAppendOSVersionInfo) {
            // The OS version is reported as the full Build.FINGERPRINT.
            builder.put("operatingSystemVersion", android.os.Build.FINGERPRINT);
        }

        if(mIsVideoFrameRateOverrideSupported) {
            // All keys are distinct. ImmutableMap.Builder.build() would throw on a duplicate key.
            builder.put("deviceFrameRateOverride", PlaybackResourceServiceConstants.VideoFrameRate.High.toString());
        }

        return builder.build();
    }

    @Override
    public boolean hasQueryStringParams() {
        // Returns true even when the map is empty, e.g. with no collector and build parameters
        // off.
        return true;
    }

    @Override
    public String getTerminatorId() {
        return null;
    }

    @Override
    public boolean hasTerminatorId() {
        return false;
    }

    @Override
    public String getPlaybackToken() {
        return null;
    }

    @Override
    public boolean hasPlaybackToken() {
        return false;
    }
}
