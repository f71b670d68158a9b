package com.amazon.avod.sync;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.Preconditions2;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Config for all misc objects required by the Sync Service.
 */
public class SyncServiceConfig extends ConfigBase {

    /** True if there's a known active session, false otherwise. */
    private volatile boolean mIsSessionActive = false;

    /** The number of minutes between each Sync Service scheduled sync. */
    private final ConfigurationValue<Long> mSyncServiceTimerMins = newLongConfigValue(
            "syncServiceTimerMinutes", 5, ConfigType.SERVER);

    /** The number of minutes between each Sync Service scheduled sync while the app is in the background. */
    private final ConfigurationValue<Long> mSyncServiceBackgroundTimerMins = newLongConfigValue(
            "syncServiceBackgroundTimerMinutes", TimeUnit.MINUTES.toMinutes(90), ConfigType.SERVER);

    /** The delay time between entering the app and starting a sync request. */
    private final ConfigurationValue<Long> mSyncServiceForegroundDelayMillis = newLongConfigValue(
            "syncServiceForegroundDelayMillis", TimeUnit.SECONDS.toMillis(10), ConfigType.SERVER);

    /** True if background sync requests can execute when the screen is turned off. */
    private final ConfigurationValue<Boolean> mAllowSyncWhenScreenIsOff = newBooleanConfigValue(
            "allowSyncWhenScreenIsOff", false, ConfigType.SERVER);

    /** The minimum time (ms) between deleting expired downloaded content. */
    private final ConfigurationValue<Long> mDownloadSyncDeleteExpiredContent = newLongConfigValue(
            "downloadSyncDeleteExpiredContentTTLms", TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);

    /** The minimum time (ms) between license refresh checks. */
    private final ConfigurationValue<Long> mDownloadSyncRefreshLicense = newLongConfigValue(
            "downloadSyncRefreshLicenseTTLms", TimeUnit.HOURS.toMillis(12), ConfigType.SERVER);

    /** The minimum time (ms) between metadata refresh checks. */
    private final ConfigurationValue<Long> mDownloadSyncRefreshMetadata = newLongConfigValue(
            "downloadSyncRefreshMetadataTTLms", TimeUnit.DAYS.toMillis(7), ConfigType.SERVER);

    /** The minimum time (ms) between download image fetching checks. */
    private final ConfigurationValue<Long> mDownloadSyncDownloadImages = newLongConfigValue(
            "downloadSyncDownloadImagesTTLms", TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);

    /** The minimum time (ms) between missing DRM license checks. */
    private final ConfigurationValue<Long> mDownloadSyncMissingLicense = newLongConfigValue(
            "downloadSyncMissingLicenseTTLms", TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);

    /** True if background sync requests can execute on a WAN connection. */
    private final ConfigurationValue<Boolean> mAllowBackgroundWANSync = newBooleanConfigValue(
            "allowBackgroundWANSync", false, ConfigType.SERVER);

    /** True if background sync requests can execute on a Wifi connection. */
    private final ConfigurationValue<Boolean> mAllowBackgroundWifiSync = newBooleanConfigValue(
            "allowBackgroundWifiSync", true, ConfigType.SERVER);

    /** Epoch time of last detected user activity. */
    private final ConfigurationValue<Long> mLastUserActivityTimeMillis = newLongConfigValue(
            "syncServiceLastUserActivityTimeMillis", -1, ConfigType.INTERNAL);

    /** How long until we treat a user as inactive. **/
    private final ConfigurationValue<Long> mSyncServiceInactivityThreshold =
        newLongConfigValue("syncServiceInactivityThresholdMillis", TimeUnit.DAYS.toMillis(30), ConfigType.SERVER);

    /** The epoch time (ms) of the next Charon metadata sync. */
    private final ConfigurationValue<Long> mNextCharonSyncTimeEpoch = newLongConfigValue(
            "downloadNextCharonSyncTimeEpoch", 0, ConfigType.INTERNAL);

    /** The epoch time (ms) of the last Charon metadata sync. */
    private final ConfigurationValue<Long> mLastCharonSyncTimeEpoch = newLongConfigValue(
            "downloadLastCharonSyncTimeEpoch", 0, ConfigType.INTERNAL);

    /** The time to wait before syncing only user specific, highly time sensitive metadata after playback. */
    private final ConfigurationValue<Long> mDownloadSyncDelayAfterPlaybackSecs = newLongConfigValue(
            "downloadSyncDelayAfterPlaybackSecs", 15, ConfigType.SERVER);

    /**
     * The minimum amount of time in between syncing that must pass before we can schedule a sync
     * following currently existing sync triggers.
     */
    private final ConfigurationValue<Long> mMinimumMinutesToNextSync = newLongConfigValue(
            "minimumMinutesToNextSync", 30, ConfigType.SERVER);

    /** The minimum amount of time (millis), in which we must wait before performing the same sync action. */
    private final ConfigurationValue<Long> mMinimumSyncActionTtlMillis = newLongConfigValue(
            "minimumSyncActionTtlMillis", TimeUnit.MINUTES.toMillis(30), ConfigType.SERVER);

    /** True if Charon syncing is enabled, false otherwise. */
    private final ConfigurationValue<Boolean> mAllowCharonSync = newBooleanConfigValue(
            "allowCharonSync", true, ConfigType.SERVER);

    /**
     * Package-private; other code shares the single instance from getInstance().
     */
    SyncServiceConfig() {
        super("aiv.syncServiceConfig");
    }

    /**
     * Return the singleton instance of this object.
     *
     * @return the singleton instance of this object.
     */
    public static SyncServiceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Return the number of seconds between each scheduled Sync Service periodic sync.
     *
     * @return the number of seconds between each scheduled Sync Service periodic sync.
     */
    public long getSyncServiceTimerSeconds() {
        // Converts minutes to seconds. The default of 5 gives 300. TimeUnit conversion saturates
        // at Long.MAX_VALUE instead of overflowing.
        return TimeUnit.MINUTES.toSeconds(mSyncServiceTimerMins.getValue());
    }

    /**
     * Return the number of seconds between each scheduled Sync Service periodic sync while in the background.
     * @return the number of seconds between each scheduled Sync Service periodic sync while in the background.
     */
    public long getSyncServiceBackgroundTimerSeconds() {
        // The default of 90 minutes gives 5,400 seconds.
        return TimeUnit.MINUTES.toSeconds(mSyncServiceBackgroundTimerMins.getValue());
    }

    /** Access the minimum milliseconds between the foreground transition and the next sync request. */
    public long getSyncServiceForegroundDelayMillis() {
        // Default 10,000 ms. The value is not clamped, and a negative value means SyncScheduler
        // never waits.
        return mSyncServiceForegroundDelayMillis.getValue();
    }

    /**
     * Returns {@code true} if the Sync Service should be allowed to perform sync requests while the
     * screen is turned off. By default, this value is set to false.
     *
     * @return {@code true} if the Sync Service should be allowed to perform sync requests while the
     * screen is turned off.
     */
    public boolean shouldAllowSyncWhenScreenIsOff() {
        return mAllowSyncWhenScreenIsOff.getValue();
    }

    /**
     * Returns {@code true} if the Sync Service should be allowed to perform background sync requests while
     * on a WAN connection.
     */
    public boolean shouldAllowBackgroundWANSync() {
        return mAllowBackgroundWANSync.getValue();
    }

    /**
     * Returns {@code true} if the Sync Service should be allowed to perform background sync requests while
     * on a Wifi connection.
     */
    public boolean shouldAllowBackgroundWifiSync() {
        return mAllowBackgroundWifiSync.getValue();
    }

    /** Update when we last detected user activity. */
    void updateLastUserActivityTimeMillis() {
        // Stores wall-clock time, which isActiveUser() compares against
        // System.currentTimeMillis(). The session flag is a plain in-memory field, unlike the
        // stored timestamp.
        mLastUserActivityTimeMillis.updateValue(System.currentTimeMillis());
        mIsSessionActive = true;
    }

    /** Return {@code true} if there is currently an active session, false otherwise. */
    public boolean isActiveSession() {
        return mIsSessionActive;
    }

    /**
     * Return {@code true} if there is an active user, false otherwise.
     *
     * <p>A user is active if the last detected activity lies within the inactivity threshold.
     */
    public boolean isActiveUser() {
        final long inactivityThresholdMs = mSyncServiceInactivityThreshold.getValue();
        final long lastUserActivity = mLastUserActivityTimeMillis.getValue();
        // The default -1 means activity was never recorded, so the user is treated as inactive.
        if (lastUserActivity < 0) {
            return false;
        }

        // A negative difference (the clock moved backwards) counts as inactive. Example: with the
        // default 30-day threshold of 2,592,000,000 ms, activity 29 days ago is active and 31 days
        // ago is not.
        final long timeSinceLastUserActivity = System.currentTimeMillis() - lastUserActivity;
        return (timeSinceLastUserActivity >= 0) && (timeSinceLastUserActivity < inactivityThresholdMs);
    }

    /** @return The minimum time to wait between checking for missing licenses */
    @Nonnegative
    public long getDownloadMissingLicenseCheckFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncMissingLicense);
    }

    /** @return The minimum time to wait between download image fetching */
    @Nonnegative
    public long getDownloadFetchImagesSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncDownloadImages);
    }

    /** @return The minimum time to wait between deleting expired downloaded content */
    @Nonnegative
    public long getDownloadDeleteExpiredContentSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncDeleteExpiredContent);
    }

    /** @return The minimum time to wait between license refreshes */
    @Nonnegative
    public long getDownloadRefreshLicenseSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncRefreshLicense);
    }

    /** @return The minimum time to wait between metadata refreshes */
    @Nonnegative
    public long getDownloadRefreshMetadataSyncFrequency() {
        return getDownloadSyncActionFrequencyOrMinimum(mDownloadSyncRefreshMetadata);
    }

    /**
     * Returns the actual minimum frequency for a particular action. In case we mis-set one of them
     * to be negative, we turn it in to a Minimum of 0.
     *
     * @param actionDelay The time to wait before processing an action.
     * @return Non-negative, the minimum action frequency.
     */
    @Nonnegative
    private long getDownloadSyncActionFrequencyOrMinimum(
            @Nonnull final ConfigurationValue<Long> actionDelay) {
        // The message includes the config key, so a bad value can be traced to its setting.
        return Preconditions2.checkNonNegativeWeakly(actionDelay.getValue(), 0,
                "Do not set the minimum sync frequency to a negative value: " + actionDelay.getKey());
    }

    /** @return The epoch time (ms) of the next Charon metadata sync. */
    @Nonnegative
    public long getNextCharonSyncTimeEpoch() {
        // Defaults to 0 until set. The setters below reject negative values.
        return mNextCharonSyncTimeEpoch.getValue();
    }

    /** Update the next Charon sync epoch time. */
    public void setNextCharonSyncTimeEpoch(@Nonnegative final long syncTimeMs) {
        // Validated before storing, so a negative time never reaches the stored value.
        Preconditions2.checkNonNegative(syncTimeMs, "nextCharonSyncTimeEpoch");
        mNextCharonSyncTimeEpoch.updateValue(syncTimeMs);
    }

    /** @return The epoch time (ms) of the last Charon metadata sync. */
    @Nonnegative
    public long getLastCharonSyncTimeEpoch() {
        return mLastCharonSyncTimeEpoch.getValue();
    }

    /** Update the last Charon sync epoch time. */
    public void setLastCharonSyncTimeEpoch(@Nonnegative final long syncTimeMs) {
        Preconditions2.checkNonNegative(syncTimeMs, "lastCharonSyncTimeEpoch");
        mLastCharonSyncTimeEpoch.updateValue(syncTimeMs);
    }

    /**
     * @return The time to wait before performing high time sensitive, user metadata syncs after
     * playback.
     */
    public long getDownloadSyncDelayAfterPlaybackSecs() {
        return mDownloadSyncDelayAfterPlaybackSecs.getValue();
    }

    /** Return the defined minimum number of minutes that must pass between syncs. */
    public long getMinimumMinutesToNextSync() {
        return mMinimumMinutesToNextSync.getValue();
    }

    /** Return the defined minimum number of milliseconds between performing repeated sync actions. */
    public long getMinimumSyncActionTtlMillis() {
        return mMinimumSyncActionTtlMillis.getValue();
    }

    /** Return {@code true} if Charon syncing is enabled, {@code false} otherwise. */
    public boolean getAllowCharonSync() {
        return mAllowCharonSync.getValue();
    }

    /**
     * The JVM initializes this on the first getInstance() call.
     */
    private static class SingletonHolder {
        private static final SyncServiceConfig INSTANCE = new SyncServiceConfig();
    }
}
