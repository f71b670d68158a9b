package com.amazon.avod.media.download.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.TtlConfig;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Contains the config for managing the DownloadQueue
 */
public class DownloadQueueConfig extends MediaConfigBase {

    /**
     * Default maximum number of attempts for an errored download. Attempts are 1-based, so the
     * first retry is the second attempt.
     */
    public static final int MAX_RETRY_ATTEMPTS = 13;

    /**
     * Default signal strength required before retrying an errored download.
     */
    public static final int REQUIRED_SIGNAL_STRENGTH = 1;

    /**
     * The base retry duration, used as the base of the exponential retry backoff. Defaults to
     * {@link #BASE_RETRY_TIME_SPAN}.
     */
    private final TimeConfigurationValue mErroredDownloadBaseRetryDuration;

    /**
     * The maximum duration between retry attempts. Defaults to {@link #MAX_RETRY_TIME_SPAN}.
     */
    private final TimeConfigurationValue mErroredDownloadMaxRetryDuration;

    /**
     * This is the maximum number of retry attempts that we will make.
     */
    private final ConfigurationValue<Integer> mErroredDownloadMaxRetryAttempts;

    /**
     * This is the signal strength required to initiate a retry operation for a download task.
     */
    private final ConfigurationValue<Integer> mRetryErroredDownloadRequiredSignalStrength;

    /**
     * This is a semicolon delimited set of content error names AND {@link DownloadErrorCode}
     * names. Download tasks that failed with one of these error codes are not retried.
     */
    private final ConfigurationValue<Set<String>> mRetryErroredDownloadErrorCodeBlacklist;

    /**
     * These are all error codes that we must delete the download file immediately when we receive them
     */
    private final ConfigurationValue<Set<String>> mMarkErroredMustDeleteDownload;

    /**
     * This controls whether or not we should delete a download if we receive a DownloadNotOwned
     * error.
     */
    private final ConfigurationValue<Boolean> mDeleteOnDownloadNotOwned;

    /**
     * Whether to check internal storage availability for downloads.
     */
    private final ConfigurationValue<Boolean> mShouldCheckInternalDownloadAvailability;

    /**
     * Whether to use fake FVOD detection.
     */
    private final ConfigurationValue<Boolean> mShouldUseFakeFvodDetection;

    /**
     * The initial RTW estimation used for downloads.
     */
    private final TimeConfigurationValue mInitialRtwEstimatedTime;

    /**
     * This is a set of event subtypes that should not be included in the detailed QoS reports for downloads.
     */
    private final ConfigurationValue<Set<String>> mQosReportingEventSubtypeBlacklist;

    /**
     * This controls how frequently we run the "Availability Baseline Job".
     */
    private final TtlConfig mAvailabilityBaselineTtlConfig;

    /**
     * This is the exponent base, not a fixed delay: changing it changes every delay after the
     * first retry.
     */
    public static final TimeSpan BASE_RETRY_TIME_SPAN = TimeSpan.fromSeconds(3);
    /**
     * With a base of 3 s, this cap is reached from attempt 12 on.
     */
    public static final TimeSpan MAX_RETRY_TIME_SPAN = TimeSpan.fromHours(24);

    /**
     * This is an ordered SET, so that we maintain the order of insertion into it.
     */
    public static final ImmutableSet<String> RETRY_ERROR_CODE_BLACKLIST = ImmutableSet.of(ContentException.ContentError.INVALID_GEO_IP.name(),
                                                                                     ContentException.ContentError.DISK_FULL.name(),
                                                                                     ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS.name(),
                                                                                     ContentException.ContentError.DOWNLOAD_NOT_OWNED.name(),
                                                                                     ContentException.ContentError.SERVICE_ERROR.name(),
                                                                                     DownloadErrorCode.INTERNAL_DISK_FULL.getName(),
                                                                                     DownloadErrorCode.EXTERNAL_DISK_FULL.getName(),
                                                                                     DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE.getName(),
                                                                                     DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE.getName(),
                                                                                     DownloadErrorCode.NO_SERVER_ENTITLEMENTS.getName(),
                                                                                     DownloadErrorCode.AV_MARKETPLACE_CHANGE.getName(),
                                                                                     PurchaseErrorCode.PURCHASE_CHARGE_ERROR.getName());

    public DownloadQueueConfig() {

        // This value and the max retry duration below are configured in seconds.
        this.mErroredDownloadBaseRetryDuration = newTimeConfigurationValue("download_erroredDownloadBaseRetryDuration",
                                                                           BASE_RETRY_TIME_SPAN,
                                                                           TimeUnit.SECONDS);
        this.mErroredDownloadMaxRetryDuration = newTimeConfigurationValue("download_erroredDownloadMaxRetryDuration",
                                                                          MAX_RETRY_TIME_SPAN,
                                                                          TimeUnit.SECONDS);

        // With the default base and cap, the last two of the 13 default attempts both wait the
        // full 24 hours.
        this.mErroredDownloadMaxRetryAttempts = newIntConfigValue("download_erroredDownloadMaxRetryAttempts", MAX_RETRY_ATTEMPTS);
        this.mRetryErroredDownloadRequiredSignalStrength =
            newIntConfigValue("playback_signalStrengthToRetryErroredDownload", REQUIRED_SIGNAL_STRENGTH);

        // The default is RETRY_ERROR_CODE_BLACKLIST in its insertion order. Content error names,
        // download error names and purchase error names share one string set, so a code is matched
        // by its name alone.
        this.mRetryErroredDownloadErrorCodeBlacklist =
            newSemicolonDelimitedStringSetConfigurationValue("download_retryErrorCodeBlacklist",
                                                             RETRY_ERROR_CODE_BLACKLIST.toArray(new String[0]));

        // PURCHASE_CHARGE_ERROR is also in the retry blacklist, so by default such a download is
        // neither retried nor kept.
        this.mMarkErroredMustDeleteDownload =
            newSemicolonDelimitedStringSetConfigurationValue("download_markErroredMustDeleteDownload",
                                                             new String[]{PurchaseErrorCode.PURCHASE_CHARGE_ERROR.getName()});

        this.mDeleteOnDownloadNotOwned = newBooleanConfigValue("download_deleteOnDownloadNotOwned", false);

        this.mShouldCheckInternalDownloadAvailability = newBooleanConfigValue("shouldCheckInternalDownloadAvailability", true);

        this.mShouldUseFakeFvodDetection = newBooleanConfigValue("shouldUseFakeFvodDetection", true);

        this.mInitialRtwEstimatedTime = newTimeConfigurationValue("playback_initialRtwEstimationForDownload",
                                                                               TimeSpan.fromSeconds(10.0),
                                                                               TimeUnit.SECONDS);

        // Empty by default, so every event subtype is reported unless configured.
        this.mQosReportingEventSubtypeBlacklist = newSemicolonDelimitedStringSetConfigurationValue("download_qosReportingEventSubtypeBlacklist",
                                                                                                   new String[0]);

        // The TTL is one day in milliseconds. The last-run time starts at 0 and is kept as an
        // internal config value.
        this.mAvailabilityBaselineTtlConfig = new TtlConfig(newLongConfigValue("download_availabilityBaselineTtlMillis", TimeUnit.DAYS.toMillis(1)),
                                                            newLongConfigValue("download_availabilityBaselineLastRanMillis", 0, ConfigType.INTERNAL));
    }

    /**
     * @return The base duration used to compute the wait before retrying a failed download.
     */
    @Nonnull
    public TimeSpan getBaseRetryDuration() {
        return this.mErroredDownloadBaseRetryDuration.getValue();
    }

    /**
     * Package-private, and in milliseconds, whereas getRetryDurationMsForRetryAttempt reads the
     * cap in whole seconds.
     */
    long getMaxRetryDurationMs() {
        return this.mErroredDownloadMaxRetryDuration.getValue().getTotalMilliseconds();
    }

    /**
     * @return The time in milliseconds to wait before the given retry attempt: zero for the first
     * attempt, otherwise the base retry seconds raised to (retryAttempt - 1), capped at the max
     * retry duration.
     *
     * @throws IllegalArgumentException If the retry attempt is not positive.
     */
    public long getRetryDurationMsForRetryAttempt(final int retryAttempt) {
        // Attempts are 1-based; zero or a negative value throws before any config is read.
        Preconditions2.checkPositive(retryAttempt, "Retry attempt must be a positive integer!");

        // No delay for the first attempt.
        if (retryAttempt < 2) {
            return 0;
        }

        // The whole calculation is in seconds and is converted to milliseconds only on return.
        final int baseRetryIntervalInSeconds = (int) this.mErroredDownloadBaseRetryDuration.getValue().getTotalSeconds();
        final int maxRetryDurationInSeconds = (int) this.mErroredDownloadMaxRetryDuration.getValue().getTotalSeconds();

        // Backoff is base^(attempt - 1) seconds. With the defaults (base 3 s, cap 24 h = 86400 s):
        // attempt 2 waits 3 s (3000 ms), attempt 5 waits 81 s, attempt 11 waits 59049 s, and
        // attempt 12 (177147 s) and every later attempt are capped at 86400000 ms. A base of 1
        // gives 1 s for every attempt.
        final long computedRetryDurationSeconds = (long) Math.pow(baseRetryIntervalInSeconds, retryAttempt - 1);
        // Any result above the cap, or negative, falls back to the cap, so the returned delay is
        // never more than the max retry duration.
        if (computedRetryDurationSeconds > maxRetryDurationInSeconds || computedRetryDurationSeconds < 0) {
            return TimeUnit.SECONDS.toMillis(maxRetryDurationInSeconds);
        }

        return TimeUnit.SECONDS.toMillis(computedRetryDurationSeconds);
    }

    /**
     * @return The broadcast intent used to wake up and refresh download tasks.
     */
    @Nonnull
    public PendingIntent getPendingIntentForWakeupAlarm(final Context context) {
        final Intent refreshIntent = new Intent(RETRY_DOWNLOAD_ACTION);
        // Every call uses the same action and request code, so all callers get the same
        // PendingIntent. FLAG_UPDATE_CURRENT keeps that one and updates its extras instead of
        // creating another.
        return PendingIntent.getBroadcast(context, RETRY_DOWNLOAD_REQUEST_CODE, refreshIntent, RETRY_DOWNLOAD_FLAGS);
    }

    private static final int RETRY_DOWNLOAD_REQUEST_CODE = 0;

    private static final int RETRY_DOWNLOAD_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT;

    public static final String RETRY_DOWNLOAD_ACTION = "com.amazon.avod.ACTION_REFRESH_DOWNLOAD_TASK";

    public int getErroredDownloadMaxRetryAttempts() {
        return this.mErroredDownloadMaxRetryAttempts.getValue();
    }

    public int getRetryErroredDownloadRequiredSignalStrength() {
        return this.mRetryErroredDownloadRequiredSignalStrength.getValue();
    }

    @Nonnull
    public Set<String> getRetryErroredDownloadErrorCodeBlacklist() {
        return this.mRetryErroredDownloadErrorCodeBlacklist.getValue();
    }

    @Nonnull
    public TimeSpan getInitialRtwEstimatedTime() {
        return this.mInitialRtwEstimatedTime.getValue();
    }

    @Nonnull
    public ImmutableSet<String> getMarkErroredMustDeleteDownload() {
        return ImmutableSet.copyOf(this.mMarkErroredMustDeleteDownload.getValue());
    }

    public boolean shouldDeleteOnDownloadNotOwned() {
        return this.mDeleteOnDownloadNotOwned.getValue();
    }

    public boolean shouldCheckInternalDownloadAvailability() {
        return this.mShouldCheckInternalDownloadAvailability.getValue();
    }

    public boolean shouldUseFakeFvodDetection() {
        return this.mShouldUseFakeFvodDetection.getValue();
    }

    @Nonnull
    public Set<String> getQosReportingEventSubtypeBlacklist() {
        return this.mQosReportingEventSubtypeBlacklist.getValue();
    }

    @Nonnull
    public TtlConfig getAvailabilityBaselineTtlConfig() {
        return this.mAvailabilityBaselineTtlConfig;
    }
}
