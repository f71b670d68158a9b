/*
 * Holds the download service's tunables as named configuration values with defaults. The private
 * constructor leaves INSTANCE as the only instance. Each getter asks its ConfigurationValue on
 * every call, and nothing is cached in this class. Time values pair a default TimeSpan with the
 * unit that the key's name states, seconds or milliseconds.
 */
package com.amazon.avod.media.downloadservice.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Settings of the download service.
 */
public class DownloadServiceConfig extends MediaConfigBase {
    public static final DownloadServiceConfig INSTANCE = new DownloadServiceConfig();

    /**
     * Number of recent throughputs to average. Used as a DownloadServiceStatisticsTracker's
     * averageCount, the 11th sample pushes out the oldest, and a value of 0 or less makes that
     * constructor throw.
     */
    private final ConfigurationValue<Integer> mBandwidthAverageCount = newIntConfigValue("downloadService_bandwidthAverageCount", 10);
    private final TimeConfigurationValue mBandwidthLogInterval =
            newTimeConfigurationValue("downloadService_bandwidthLogIntervalSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    /**
     * Cap on one throttle delay, read in milliseconds (2000 ms by default). As a
     * DownloadThrottle's limit: 500,000 bytes at an average of 8,000,000 bits per second with
     * factor 1.0 gives 500,000*8*1000/8,000,000 = 500 ms, which is under the cap. 4,000,000 bytes
     * would give 4000 ms, which is cut to 2000.
     */
    private final TimeConfigurationValue mMaxBackgroundThrottleDelay =
            newTimeConfigurationValue("downloadService_maxBackgroundThrottleDelayMillis", TimeSpan.fromSeconds(2), TimeUnit.MILLISECONDS);
    /**
     * Multiplies the computed throttle delay: 1.0 keeps it equal to the transfer time at the
     * average bandwidth, and 0.5 halves it.
     */
    private final ConfigurationValue<Float> mBackgroundThrottleFactor = newFloatConfigValue("downloadService_backgroundThrottleFactor", 1.0f);
    /**
     * Used as a DownloadServiceQueue's threshold, AUXILIARY and BACKGROUND requests wait until the
     * reported primary buffer reaches 10 s (10,000,000,000 ns), or until no buffer is reported at
     * all.
     */
    private final TimeConfigurationValue mPrimaryBufferBeforeSecondaryDownloads =
            newTimeConfigurationValue("downloadService_primaryBufferBeforeSecondaryDownloadsSeconds", TimeSpan.fromSeconds(10), TimeUnit.SECONDS);
    private final ConfigurationValue<Integer> mThreadPoolSize = newIntConfigValue("downloadService_threadPoolSize", 4);
    /**
     * Read in seconds, 30 s by default, matching the key's name.
     */
    private final TimeConfigurationValue mThreadPoolKeepAliveTime =
            newTimeConfigurationValue("downloadService_threadKeepAliveSeconds", TimeSpan.fromSeconds(30), TimeUnit.SECONDS);
    private final TimeConfigurationValue mTimeoutSweepCadence =
            newTimeConfigurationValue("downloadService_timeoutSweepCadenceMillis", TimeSpan.fromMilliseconds(500L), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mAllowImmediateDownloads = newBooleanConfigValue("downloadService_allowImmediateDownloads", true);
    private final ConfigurationValue<Integer> mMaxConcurrentDownloads = newIntConfigValue("downloadService_maxConcurrentDownloads", 4);
    private final ConfigurationValue<String> mHttpUserAgent = newStringConfigValue("downloadService_httpUserAgent", "AIV-Android-Player");
    /**
     * Both HTTP timeouts are plain integers in milliseconds, 15 s each by default, not TimeSpans
     * like the values above.
     */
    private final ConfigurationValue<Integer> mHttpConnectionTimeoutMillis = newIntConfigValue("downloadService_httpConnectionTimeoutMillis", 15000);
    private final ConfigurationValue<Integer> mHttpSocketTimeoutMillis = newIntConfigValue("downloadService_httpSocketTimeoutMillis", 15000);
    private final ConfigurationValue<Boolean> mAddDTIDForManifestAndFragment = newBooleanConfigValue("downloadService_addDTIDForManifestAndFragment", false);
    private final ConfigurationValue<Boolean> mIsSocketTaggingEnabled = newBooleanConfigValue("downloadService_isSocketTaggingEnabled", false);
    private final ConfigurationValue<Boolean> mUseThrottledMeteringInputStream = newBooleanConfigValue("downloadService_useThrottledMeteringInputStream", true);
    /**
     * Read in milliseconds, 250 ms by default.
     */
    private final TimeConfigurationValue mThrottledMeteringInputStreamTimeThreshold =
            newTimeConfigurationValue("downloadService_throttledMeteringTimeThresholdMillis", TimeSpan.fromMilliseconds(250L), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mFailOnContentLengthMismatch = newBooleanConfigValue("downloadService_failOnContentLengthMismatch", true);
    private final ConfigurationValue<Boolean> mPingServerAfterDownloadFailure = newBooleanConfigValue("downloadService_pingServerAfterDownloadFailure", false);
    private final ConfigurationValue<String> mPingUrl = newStringConfigValue("downloadService_pingUrl", "");
    /**
     * Stored as a plain long in milliseconds, so the 24-hour default is 86,400,000.
     */
    private final ConfigurationValue<Long> mOfflineLicenseValidatorTTLMillis =
            newLongConfigValue("downloadService_offlineLicenseValidatorTTLMillis", TimeUnit.HOURS.toMillis(24));

    private DownloadServiceConfig() {
    }

    public int getBandwidthAverageCount() {
        return mBandwidthAverageCount.getValue();
    }

    @Nonnull
    public TimeSpan getBandwidthLogTimeIntervalSeconds() {
        return mBandwidthLogInterval.getValue();
    }

    @Nonnull
    public TimeSpan getMaxBackgroundThrottleDelay() {
        return mMaxBackgroundThrottleDelay.getValue();
    }

    public float getBackgroundThrottleFactor() {
        return mBackgroundThrottleFactor.getValue();
    }

    @Nonnull
    public TimeSpan getPrimaryBufferBeforeSecondaryDownloads() {
        return mPrimaryBufferBeforeSecondaryDownloads.getValue();
    }

    public int getDownloadServiceTheadPoolSize() {
        return mThreadPoolSize.getValue();
    }

    @Nonnull
    public TimeSpan getDownloadServiceThreadPoolCoreThreadKeepAliveTime() {
        return mThreadPoolKeepAliveTime.getValue();
    }

    @Nonnull
    public TimeSpan getDownloadServiceTimeoutSweepCadence() {
        return mTimeoutSweepCadence.getValue();
    }

    public boolean allowImmediateDownloads() {
        return mAllowImmediateDownloads.getValue();
    }

    public int getDownloadServiceMaxConcurrentDownloads() {
        return mMaxConcurrentDownloads.getValue();
    }

    public String getHttpUserAgent() {
        return mHttpUserAgent.getValue();
    }

    public int getHttpConnectionTimeoutMilliseconds() {
        return mHttpConnectionTimeoutMillis.getValue();
    }

    public int getHttpSocketTimeoutMilliseconds() {
        return mHttpSocketTimeoutMillis.getValue();
    }

    public boolean shouldAddDTIDForManifestAndFragment() {
        return mAddDTIDForManifestAndFragment.getValue();
    }

    public boolean isSocketTaggingEnabled() {
        return mIsSocketTaggingEnabled.getValue();
    }

    public boolean shouldUseThrottledMeteringInputStream() {
        return mUseThrottledMeteringInputStream.getValue();
    }

    @Nonnull
    public TimeSpan getThrottledMeteringInputStreamTimeThreshold() {
        return mThrottledMeteringInputStreamTimeThreshold.getValue();
    }

    public boolean failOnContentLengthMismatch() {
        return mFailOnContentLengthMismatch.getValue();
    }

    public boolean shouldPingServerAfterDownloadFailure() {
        return mPingServerAfterDownloadFailure.getValue();
    }

    public String getPingUrl() {
        return mPingUrl.getValue();
    }

    public long getOfflineLicenseValidatorTTLMillis() {
        return mOfflineLicenseValidatorTTLMillis.getValue();
    }
}
