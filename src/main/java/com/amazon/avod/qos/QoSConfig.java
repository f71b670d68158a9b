/*
 * Exposes QoS reporting settings as configuration values, each with a key and a default that
 * applies until a value for that key is set. Every getter calls getValue each time rather than
 * caching, so a reader always sees the value current at that call. One shared INSTANCE is created
 * when the class loads. The package-private constructor lets code in this package build others.
 */
package com.amazon.avod.qos;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server-overridable settings of QoS reporting.
 */
public class QoSConfig extends MediaConfigBase {
    public static final QoSConfig INSTANCE = new QoSConfig();

    private final ConfigurationValue<String> mReportingConfigVersion = newStringConfigValue("qos_reportingConfigVersion", "1");
    /**
     * Set values are read from one string and split on commas, so several events are listed in a
     * single value such as "A,B".
     */
    private final ConfigurationValue<Set<String>> mBlacklistedGenericEvents = newStringSetConfigValue("qos_blacklistedGenericEvents", "", ",");
    /**
     * By default, only PlaybackError is in the immediate-upload set.
     */
    private final ConfigurationValue<Set<String>> mImmediateUploadEvents = newStringSetConfigValue("qos_immediateUploadEvents", "PlaybackError", ",");
    private final ConfigurationValue<Boolean> mDropQoSEventsForSdkPlayer = newBooleanConfigValue("qos_dropQoSEventsForSdkPlayer", false);
    private final ConfigurationValue<Boolean> mThrottlePerformanceEvents = newBooleanConfigValue("qos_throttlePerformanceEvents", true);
    private final ConfigurationValue<Boolean> mReportPerFragmentMetricsOnDownload = newBooleanConfigValue("qos_reportPerFragmentMetricsOnDownload", false);
    /**
     * The key's Minutes suffix matches the TimeUnit passed here, and the default span is five
     * minutes.
     */
    private final TimeConfigurationValue mIntervalBetweenPlaybackSessionUploads =
            newTimeConfigurationValue("qos_intervalBetweenPlaybackSessionUploadsMinutes", TimeSpan.fromMinutes(5), TimeUnit.MINUTES);
    /**
     * The default of 10000 milliseconds is ten seconds, and the key's Millis suffix matches the
     * MILLISECONDS unit.
     */
    private final TimeConfigurationValue mTimeIntervalToEnsureStableBitrate =
            newTimeConfigurationValue("qos_timeIntervalToEnsureStableBitrateMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);

    QoSConfig() {
    }

    @Nonnull
    public String getReportingConfigVersion() {
        return mReportingConfigVersion.getValue();
    }

    @Nonnull
    public Set<String> getBlacklistedGenericEvents() {
        return mBlacklistedGenericEvents.getValue();
    }

    @Nonnull
    public Set<String> getImmediateUploadEvents() {
        return mImmediateUploadEvents.getValue();
    }

    public boolean shouldDropQoSEventsForSdkPlayer() {
        return mDropQoSEventsForSdkPlayer.getValue();
    }

    public boolean shouldThrottlePerformanceEvents() {
        return mThrottlePerformanceEvents.getValue();
    }

    public boolean reportPerFragmentMetricsOnDownload() {
        return mReportPerFragmentMetricsOnDownload.getValue();
    }

    @Nonnull
    public TimeSpan getIntervalBetweenPlaybackSessionUploads() {
        return mIntervalBetweenPlaybackSessionUploads.getValue();
    }

    @Nonnull
    public TimeSpan getTimeIntervalToEnsureStableBitrate() {
        return mTimeIntervalToEnsureStableBitrate.getValue();
    }
}
