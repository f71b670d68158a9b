package com.amazon.avod.location;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.URLUtils;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A configuration class for LocationAwareness.
 */
public class LocationAwarenessConfig extends ConfigBase {
    /**
     * Worked defaults: 2 hours is 7,200,000 ms, 20 seconds is 20,000 ms and 2 minutes is 120,000
     * ms.
     */
    private static final float DEFAULT_ACCURACY_DELTA_SIGNIFICANCE_METERS = 200.f;
    private static final long DEFAULT_LOCATION_MAX_AGE_MILLIS = TimeUnit.HOURS.toMillis(2);
    private static final long DEFAULT_CALLBACK_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(20);
    private static final long DEFAULT_TIME_DELTA_SIGNIFICANCE_MILLIS = TimeUnit.MINUTES.toMillis(2);

    /**
     * This is the config for controlling whether Location and Access feature is enabled or not.
     */
    private final ConfigurationValue<Boolean> mIsFeatureEnabled = newBooleanConfigValue(
            "location_featureEnabled", true, ConfigType.SERVER);

    /**
     * This is the config for whether to prefetch location.
     */
    private final ConfigurationValue<Boolean> mIsPrefetchingEnabled = newBooleanConfigValue(
            "location_prefetchingEnabled", true, ConfigType.SERVER);

    /**
     * This is the config for whether to request periodic location updates.
     */
    private final ConfigurationValue<Boolean> mArePeriodicUpdatesEnabled = newBooleanConfigValue(
            "location_periodicUpdatesEnabled", true, ConfigType.SERVER);

    /**
     * This is the config for disabling Wi-Fi connectivity checks during testing.
     */
    private final ConfigurationValue<Boolean> mIsWifiCheckDisabledForTesting = newBooleanConfigValue(
            "location_isWifiCheckDisabledForTesting", false, ConfigType.SERVER);

    /**
     * This config controls the timeout, in milliseconds, for requesting a location.
     */
    private final ConfigurationValue<Long> mLocationCallbackTimeoutMillis = newLongConfigValue(
            "location_callbackTimeout", DEFAULT_CALLBACK_TIMEOUT_MILLIS, ConfigType.SERVER);

    /**
     * This config controls the maximum age, in milliseconds, of a location fix considered valid.
     */
    private final ConfigurationValue<Long> mLocationMaxAgeMillis = newLongConfigValue(
            "location_maxAgeMillis", DEFAULT_LOCATION_MAX_AGE_MILLIS, ConfigType.SERVER);

    /**
     * This config controls the time delta between location fixes, in milliseconds,  considered a significant time change.
     */
    private final ConfigurationValue<Long> mTimeDeltaSignificanceMillis = newLongConfigValue(
            "location_timeDeltaSignificanceMillis", DEFAULT_TIME_DELTA_SIGNIFICANCE_MILLIS, ConfigType.SERVER);

    /**
     * This config controls the accuracy delta, in meters, to determine whether a fix with lower accuracy is better than a fix with higher accuracy.
     */
    private final ConfigurationValue<Float> mAccuracyDeltaSignificanceMeters = newFloatConfigValue(
            "location_accuracyDeltaSignificanceMeters", DEFAULT_ACCURACY_DELTA_SIGNIFICANCE_METERS, ConfigType.SERVER);

    /**
     * This is used to track the number of times we showed the interstitial.
     */
    private final ConfigurationValue<Integer> mInterstitialShownCount = newIntConfigValue(
            "location_interstitialShownCount", 0, ConfigType.INTERNAL);

    /**
     * This sets how many times we can show the interstitial.
     */
    private final ConfigurationValue<Integer> mMaxTimesCanShowInterstitial = newIntConfigValue(
            "location_maxTimesCanShowInterstitial", 1, ConfigType.SERVER);

    /**
     * This is used to track whether we can request permission.
     */
    private final ConfigurationValue<Boolean> mCanRequestPermission = newBooleanConfigValue(
            "location_canRequestPermission", true, ConfigType.PERSISTENT);

    /**
     * This is the config value for the CBS Live Tv URL.
     */
    private final ConfigurationValue<URL> mCbsLiveTvUrl = newUrlConfigValue(
            "location_cbsLiveTvUrl", URLUtils.createUrlOrThrow("https://www.videostore.example/channels/livetv"), ConfigType.SERVER);

    /**
     * The holder class is only initialized on first call, and JVM class initialization makes that
     * creation happen once across threads.
     */
    public static LocationAwarenessConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Default constructor. Don't allow instantiation outside of this class.
     */
    private LocationAwarenessConfig() {
        // All values below are registered under the "Location" config prefix via the base class.
        super("Location");
    }

    /**
     * Are we enabling Location and Access functionality.
     * @return Whether or not Location and Access features should run.
     */
    public boolean isFeatureEnabled() {
        return mIsFeatureEnabled.getValue();
    }

    /**
     * @return Whether or not to prefetch the location.
     */
    public boolean shouldPrefetchLocation() {
        return mIsPrefetchingEnabled.getValue();
    }

    /**
     * @return Whether to disable the Wi-Fi check for testing.
     */
    boolean shouldDisableWifiCheckForTesting() {
        return mIsWifiCheckDisabledForTesting.getValue();
    }

    /**
     * @return Whether or not to request periodic location updates.
     */
    boolean shouldRequestPeriodicUpdates() {
        return mArePeriodicUpdatesEnabled.getValue();
    }

    /**
     * Used as the inclusive upper bound on a fix's age in DefaultLocationResolver.isLocationValid.
     */
    long getLocationMaxAgeMillis() {
        return mLocationMaxAgeMillis.getValue();
    }

    /**
     * Read each time a request starts, so a changed value applies to the next request only.
     */
    long getCallbackTimeoutMillis() {
        return mLocationCallbackTimeoutMillis.getValue();
    }

    /**
     * Used symmetrically: a fix newer or older by more than this decides by age alone.
     */
    long getTimeDeltaForFixSignificanceMillis() {
        return mTimeDeltaSignificanceMillis.getValue();
    }

    float getAccuracyDeltaForFixSignificanceMeters() {
        return mAccuracyDeltaSignificanceMeters.getValue();
    }

    /**
     * Increments the number of times the interstitial dialog has been shown.
     */
    public void incrementInterstitialShownCount() {
        // Read-then-write of a stored value. With the defaults (count 0, max 1), one call here
        // makes canShowInterstitialDialog return false from then on.
        mInterstitialShownCount.updateValue(mInterstitialShownCount.getValue() + 1);
    }

    /**
     * Checks the current shown count and then allows to show it if we haven't exceeded the count yet.
     */
    public boolean canShowInterstitialDialog() {
        // The comparison is >=, so a max of 0 means the dialog is never shown.
        if (mInterstitialShownCount.getValue() >= mMaxTimesCanShowInterstitial.getValue()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Update persisted value to make sure we don't request again.
     */
    public void setCannotRequestPermission() {
        // There is no setter back to true in this class, so once called, canRequestPermission
        // stays false.
        mCanRequestPermission.updateValue(false);
    }

    /**
     * @return True if we can request permission, false otherwise.
     */
    public boolean canRequestPermission() {
        return mCanRequestPermission.getValue();
    }

    /**
     * @return The CBS Live Tv URL.
     */
    @Nonnull
    URL getCbsLiveTvUrl() {
        return mCbsLiveTvUrl.getValue();
    }

    /**
     * The static holder for the singleton instance.
     */
    private static class SingletonHolder {
        private static final LocationAwarenessConfig INSTANCE = new LocationAwarenessConfig();
    }
}
