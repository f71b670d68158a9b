package com.amazon.avod.media.ads.internal.config;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.atv.cuepoint.CuepointPlaylist;
import com.amazon.atv.cuepoint.CuepointPlaylistMetadata;
import com.amazon.atv.cuepoint.ManifestFormat;
import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.core.Framework;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DataUnit;
import com.amazonaws.util.IOUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration settings used by the ads system.
 */
public class AdsConfig extends MediaConfigBase {

    /**
     * Assigned only inside the synchronized getInstance(); obtain the instance through that
     * method.
     */
    private static AdsConfig INSTANCE;
    
    /**
     * Passed by getAdSkipInfo() as the last AdSkipInfo argument.
     */
    private static final int AD_MASTER_SKIP_MINIMUM_AD_LENGTH = 0;
    /**
     * Passed by getAdSkipInfo() as the second AdSkipInfo argument; the name gives the unit as
     * seconds.
     */
    private static final int AD_MASTER_SKIP_SHOW_AFTER_SECONDS = 2;

    /**
     * Lazy singleton. The method is synchronized, so concurrent first calls create only one
     * instance and every caller shares the same configuration values.
     */
    public static synchronized AdsConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdsConfig();
        }
        return INSTANCE;
    }

    /**
     * Use {@link #getInstance()} to obtain the shared instance.
     */
    private AdsConfig() { } 

    /**
     * Each field below registers a setting under its key string with the given default. The key,
     * not the field name, selects the stored value, so changing a key string makes the code read a
     * different setting.
     */
    private final TimeConfigurationValue mAdPreloadDownloadTimeout = newTimeConfigurationValue(
            "ads_preloadDownloadTimeoutMilliseconds", TimeSpan.fromMilliseconds(45000),
            TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Set<String>> mWhitelistUrls = newStringSetConfigValue(
            "ads_clickThroughWhitelist", "", ";");
    private final ConfigurationValue<Set<String>> mBlacklistUrls = newStringSetConfigValue(
            "ads_clickThroughBlacklist", "", ";");
    /**
     * The default is split on ";" into two domains, shop.example and adserver.example.
     */
    private final ConfigurationValue<Set<String>> mAllowedCookieDomains = newStringSetConfigValue(
            "ads_cookieDomainWhitelist", "shop.example;adserver.example", ";");
    /**
     * Key and value are in bytes; the default is 50 megabytes converted by DataUnit when the
     * instance is created.
     */
    private final ConfigurationValue<Long> mAdCacheMaxSizeBytes = newLongConfigValue(
            "ads_cacheSizeBytes", DataUnit.MEGABYTES.toBytes(50.0f));
    private final ConfigurationValue<Integer> mAdCacheBitrateKbps = newIntConfigValue(
            "ad_cacheBitrateKbps", 5000);
    private final ConfigurationValue<Float> mAdBreakBufferMillisFactor = newFloatConfigValue(
            "ads_adBreakBufferMillisFactor", 1.5f);
    private final ConfigurationValue<Integer> mAdBreakNumBuffersThreshold = newIntConfigValue(
            "ads_adBreakNumBuffersThreshold", 3);
    private final TimeConfigurationValue mAdClipPrepareTimeout = newTimeConfigurationValue(
            "ads_clipPrepareTimeoutSeconds", TimeSpan.fromSeconds(10.0), TimeUnit.SECONDS);
    private final ConfigurationValue<Float> mAdVolumeScaleFactor = newFloatConfigValue(
            "ads_adVolumeScaleFactor", 1.0f);
    private final TimeConfigurationValue mTEVSRequestFrequency = newTimeConfigurationValue(
            "ads_mTEVSRequestFrequencyInSeconds", TimeSpan.fromSeconds(6.0), TimeUnit.SECONDS);
    private final TimeConfigurationValue mGPAIDFetchTimeOut = newTimeConfigurationValue(
            "ads_GPAIDFetchTimeOutInSeconds", TimeSpan.fromMilliseconds(1000), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mLiveTrackingUriRefreshEnabled = newBooleanConfigValue(
            "ads_refreshTrackingUriForLive", true);
    private final ConfigurationValue<Boolean> mLiveTrackingEmsgRefreshEnabled = newBooleanConfigValue(
            "ads_enableEmsgBasedTrackingUriForLive", false);
    private final ConfigurationValue<Boolean> mLiveTrackingHardOff = newBooleanConfigValue(
            "ads_refreshTrackingUriForLiveHardOff", false);
    private final ConfigurationValue<Integer> mAdLiveBeaconThreads = newIntConfigValue(
            "ads_liveBeaconThreads", 2);
    private final TimeConfigurationValue mLiveBeaconTimeout = newTimeConfigurationValue(
            "ads_liveBeaconTimeoutMillis", TimeSpan.fromMilliseconds(4_000), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<Boolean> mHonorAdScalableProperty = newBooleanConfigValue(
            "ads_honorAdScalableProperty", false);
    private final ConfigurationValue<Boolean> mIgnoreUnsupportedCreativeTypes = newBooleanConfigValue(
            "ads_ignoreUnsupportedCreativeTypes", true);
    private final ConfigurationValue<Boolean> mPreInitAdPreloadingEnabled = newBooleanConfigValue(
            "ads_enablePreInitAdPreloading", true);
    private final ConfigurationValue<Boolean> mPrimePreRollCacheEnabled = newBooleanConfigValue(
            "ads_enablePrimePreRollCache", true);
    private final ConfigurationValue<Boolean> mSkipMissedPrimePreRollAds = newBooleanConfigValue(
            "ads_skipMissedPrimePreRollAds", false);
    private final ConfigurationValue<Boolean> mDumpVastManifestToLogs = newBooleanConfigValue(
            "ads_dumpVastManifestToLogs", false);
    private final ConfigurationValue<Boolean> mEnabledAdIdBasedCaching = newBooleanConfigValue(
            "ads_enableAdIdBasedCaching", true);
    private final ConfigurationValue<Boolean> mEnablePersistentCacheForDraperPreRolls = newBooleanConfigValue(
            "ads_enablePersistentCacheForDraperPreRolls", true);
    private final ConfigurationValue<Boolean> mEnablePersistentCacheForAvodPreRolls = newBooleanConfigValue(
            "ads_enablePersistentCacheForAvodPreRolls", false);
    /**
     * The getter documents this as the number of retries for a failed beacon; the default is 3.
     */
    private final ConfigurationValue<Integer> mBeaconRetries = newIntConfigValue("ads_beaconRetries", 3);
    private final TimeConfigurationValue mBeaconTimeout = newTimeConfigurationValue(
            "ads_beaconTimeout", TimeSpan.fromMilliseconds(10_000), TimeUnit.MILLISECONDS);
    /**
     * The getter documents this as the number of retries for a failed ad request; the default is
     * 3.
     */
    private final ConfigurationValue<Integer> mRequestRetries = newIntConfigValue("ads_requestRetries", 3);
    private final TimeConfigurationValue mRequestTimeout = newTimeConfigurationValue(
            "ads_requestTimeout", TimeSpan.fromMilliseconds(3_000), TimeUnit.MILLISECONDS);
    private final ConfigurationValue<String> mUserAgent = newStringConfigValue("ads_userAgent",
            "AivAndroidPlayer/1.0 (AndroidDevice)");
    private final TimeConfigurationValue mAdTransitionInTime = newTimeConfigurationValue("ads_transitionInTimeMillis",
        TimeSpan.fromMilliseconds(1_300), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mAdTransitionOutTime = newTimeConfigurationValue("ads_transitionOutTimeMillis",
            TimeSpan.fromMilliseconds(750), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mTimeDataChangeEventSchedulerInterval = newTimeConfigurationValue("",
            TimeSpan.fromSeconds(1.0), TimeUnit.SECONDS);
    /**
     * Read only by shouldSkipAdIfNotReady(), where entries are compared exactly against the offer
     * type.
     */
    private final ConfigurationValue<Set<String>> mDNWFDOfferTypeList = newSemicolonDelimitedStringSetConfigurationValue(
            "ads_DoNotWaitForDraperOfferTypeList");
    private final ConfigurationValue<Boolean> mShouldEnableEmptyAdsManifestParsingOptimization = newBooleanConfigValue(
            "ads_ShouldEnableEmptyAdsManifestParsingOptimization", true, ConfigType.SERVER);

    /**
     * Blacklisted offer types.
     */
    private final ConfigurationValue<Set<String>> mBlackListOfferTypes = newSemicolonDelimitedStringSetConfigurationValue(
            "ads_offerTypeBlackList");

    /**
     * The default window is 250 ms around an ad marker; it is read by getAdSelectionTimeSpan().
     */
    private final TimeConfigurationValue mAdSelectionTimeSpan = newTimeConfigurationValue(
            "ads_selectorTimeSpanMilliseconds", TimeSpan.fromMilliseconds(250), TimeUnit.MILLISECONDS);

    /**
     * List of draper SSP ad system names.
     */
    private final ConfigurationValue<Set<String>> mDraperTypes = newSemicolonDelimitedStringSetConfigurationValue(
            "ads_DraperTypes", "atvdraperschedulingservice");

    /**
     * The default is 5 seconds; getAdClipBufferingTimeout() documents this as the wait before ad
     * buffering status is sent.
     */
    private final TimeConfigurationValue mAdClipBufferingTimeout = newTimeConfigurationValue(
            "ads_clipBufferingTimeoutSeconds", TimeSpan.fromSeconds(5.0), TimeUnit.SECONDS);

    /**
     * Indicates whether push CIA pre-roll ads are enabled.
     */
    private final ConfigurationValue<Boolean> mAdMasterEnabled = newBooleanConfigValue(
            "ads_adMaster_enabled", false);

    /**
     * Indicates encoded manifest url used for push CIA pre-roll ads.
     */

    private final ConfigurationValue<String> mAdMasterEncodedManifestURL = newStringConfigValue(
            "ads_adMaster_encodedManifestURL", "https://manifests.example/drapermanifest");

    /**
     * Indicates LearnMore URL to be displayed in CIA push pre-roll ads.
     */

    private final ConfigurationValue<String> mAdMasterLearnMoreURL = newStringConfigValue(
            "ads_adMaster_learnMoreURL", "https://www.shop.example");

    /**
     * Indicates if skip is enabled for CIA push pre-roll ads.
     */
    private final ConfigurationValue<Boolean> mAdMasterSkipEnabled =
            newBooleanConfigValue("ads_adMaster_skipEnabled", true);

    /**
     * Indicates if show watchlist add button is enabled for CIA push pre-roll ads.
     */
    private final ConfigurationValue<Boolean> mAdMasterAddToWatchlistEnabled =
            newBooleanConfigValue("ads_adMaster_addToWatchlistEnabled", true);

    /**
     * Indicates if mid-roll ad clips should be aggressively cached.
     */
    private final ConfigurationValue<Boolean> mAdMidRollAggressiveCaching = newBooleanConfigValue(
            "ads_enableMidRollAggressiveCaching", true);

    /**
     * Indicates if Bolt HTTP client should be used for ads requests.
     */
    private final ConfigurationValue<Boolean> mUseBoltHttp =
            newBooleanConfigValue("ads_useBoltHttp", true);

    /**
     * If set to true, the user agent used by the ad proxy should report the device type. Otherwise
     * it should use the default user agent.
     */
    private final ConfigurationValue<Boolean> mUseDeviceUserAgent =
            newBooleanConfigValue("ads_useDeviceUserAgent", true);

    /**
     * Determines whether cuepoints should be suppressed for child profiles.
     */
    private final ConfigurationValue<Boolean> mSuppressCuepointsForChildRole =
            newBooleanConfigValue("ads_suppressCuepointsForChildRole", true);

    /**
     * Determines whether ad clip start/stop reporting should be suppressed.
     */
    private final ConfigurationValue<Boolean> mSuppressAdClipStartStopReporting =
            newBooleanConfigValue("ads_suppressAdClipStartStopReporting", true);

    /**
     * Enable aloysius lifecycle state transitions for ad breaks.
     */
    private final ConfigurationValue<Boolean> mIsAdsAloysiusStateTransitionEnabled =
            newBooleanConfigValue("ads_isAdsAloysiusStateTransitionEnabled", true);

    /**
     * @return Whether or not to honor the ad's scalable property when determining the ad's player
     *          scaling/zoom.
     */
    public boolean getHonorAdScalableProperty() {
        return mHonorAdScalableProperty.getValue();
    }

    /**
     * @return Whether ads with unsupported creative types (mime type or extension) should be ignored.
     */
    public boolean getIgnoreUnsupportedCreativeTypes() {
        return mIgnoreUnsupportedCreativeTypes.getValue();
    }

    /**
     * Whether we should pre-load ads even before initialization.
     *
     * @return True if pre-init ad preloading is enabled.
     */
    public boolean getPreInitAdPreloadingEnabled() {
        return this.mPreInitAdPreloadingEnabled.getValue();
    }

    /**
     * Whether we should pre-cache pre-roll ad clips in a dedicated cache.
     *
     * @return True if primed pre-roll ad clip caching is enabled.
     */
    public boolean getPrimePreRollCacheEnabled() {
        return this.mPrimePreRollCacheEnabled.getValue();
    }

    /**
     * If set to true, any pre-roll ad breaks available in the ads manifest following primed
     * pre-roll ads will be skipped once playback commences.
     *
     * @return True if missing primed pre-roll ads should be skipped.
     */
    public boolean getSkipMissedPrimePreRollAds() {
        return this.mSkipMissedPrimePreRollAds.getValue();
    }

    /**
     * @return The timeout for pre-downloading ad clips.
     */
    public TimeSpan getPreloadDownloadTimeout() {
        return mAdPreloadDownloadTimeout.getValue();
    }

    /**
     * @return Valid host and URL prefix combinations that actions are allowed to navigate to
     */
    public Set<String> getWhitelistUrls() {
        return mWhitelistUrls.getValue();
    }

    /**
     * @return Host and URL prefix combinations that actions are not allowed to navigate to
     */
    public Set<String> getBlacklistUrls() {
        return mBlacklistUrls.getValue();
    }

    /**
     * @return A set of strings representing domains that should be allowed to send cookies.
     */
    public Set<String> getAllowedCookieDomains() {
        return mAllowedCookieDomains.getValue();
    }

    /**
     * @return The maximum ad clip cache size in bytes.
     */
    public long getCacheMaxSizeBytes() {
        return mAdCacheMaxSizeBytes.getValue();
    }

    /**
     * @return The target bitrate that we request clips be cached in.
     */
    public int getCacheBitrateKbps() {
        return mAdCacheBitrateKbps.getValue();
    }

    /**
     * @return The factor to apply when settings up prebuffering before high bitrate ad clips.
     */
    public float getAdBreakBufferMillisFactor() {
        return mAdBreakBufferMillisFactor.getValue();
    }

    /**
     * Returns the ads_adBreakNumBuffersThreshold setting, which defaults to 3.
     */
    public int getAdBreakNumBuffersThreshold() {
        return mAdBreakNumBuffersThreshold.getValue();
    }

    /**
     * @return The timeout value for preparing ad clips.
     */
    public TimeSpan getAdClipPrepareTimeout() {
        return mAdClipPrepareTimeout.getValue();
    }

    /**
     * @return The amount by which the ad volume should be scaled.
     */
    public float getAdVolumeScaleFactor() {
        return mAdVolumeScaleFactor.getValue();
    }

    /**
     * @return The number of times to retry a failed beacon
     */
    public int getBeaconRetries() {
        return mBeaconRetries.getValue();
    }

    /**
     * @return The timeout per beacon
     */
    public TimeSpan getBeaconTimeout() {
        return mBeaconTimeout.getValue();
    }

    /**
     * @return The timeout per live beacon
     */
    @Nonnull
    public TimeSpan getLiveBeaconTimeout() {
        return mLiveBeaconTimeout.getValue();
    }

    /**
     * @return The thread count for live beacons
     */
    public int getBeaconThreadCount() {
        return mAdLiveBeaconThreads.getValue();
    }

    /**
     * @return The number of times to retry a failed ad request
     */
    public int getRequestRetries() {
        return mRequestRetries.getValue();
    }

    /**
     * @return The timeout per ad request
     */
    public TimeSpan getRequestTimeout() {
        return mRequestTimeout.getValue();
    }

    /**
     * @return the frequency with which an additional TEVS request for an add campaign that is not fetched yet 
     * is made to TEVS system
     */
    public TimeSpan getTEVSRequestFrequency() {
        return mTEVSRequestFrequency.getValue();
    }
    
    /**
     * How long playback can wait for GPAID before giving up.
     */
    public TimeSpan getGPAIDFetchTimeOut() {
        return mGPAIDFetchTimeOut.getValue();
    }

    /**
     * @return whether ad tracking uris need to be refreshed for live ad clips
     */
    public boolean shouldRefreshTrackingUriForLive() {
        return mLiveTrackingUriRefreshEnabled.getValue();
    }

    /**
     * @return whether a timed meta data change (i.e ad tracking URI refresh) is relevant for live
     *         ad clips
     */
    public boolean shouldRefreshTrackingUriOnEmsg() {
        return mLiveTrackingEmsgRefreshEnabled.getValue();
    }

    /**
     * @return Whether live ad tracking is enabled, i.e. not hard switched off.
     */
    public boolean isTrackingEnabled() {
        // This inverts the hard-off switch. The default false for
        // ads_refreshTrackingUriForLiveHardOff makes this return true, and setting the switch to
        // true makes it return false.
        return !mLiveTrackingHardOff.getValue();
    }

    /**
     * @return Get the user agent for ad requests.
     */
    public String getUserAgent() {
        return mUserAgent.getValue();
    }

    /**
     * @return Get the time to transition the ad view to ad transition in
     */
    public TimeSpan getAdTransitionInTime() {
        return mAdTransitionInTime.getValue();
    }

    /**
     * @return Get the time to transition the ad view to ad transition out
     */
    public TimeSpan getAdTransitionOutTime() {
        return mAdTransitionOutTime.getValue();
    }

    /**
     * @return Get the interval for the event scheduler used for feeding time change events to ad playback strategies.
     */
    public TimeSpan getTimeDataChangeEventSchedulerInterval() {
        return mTimeDataChangeEventSchedulerInterval.getValue();
    }


    /**
     * @return True if the offer type is one for which we are okay to skip ad if not ready.
     */
    public boolean shouldSkipAdIfNotReady(@Nonnull String offerType) {
        // This is an exact membership test on the configured set. Unlike isAdBreakDraper, the
        // offer type is not lowercased first, so its case must match the configured entry.
        return mDNWFDOfferTypeList.getValue().contains(offerType);
    }

    /**
     * @return True if we should enable parsing eligibility check optimization.
     */
    public boolean shouldEnableEmptyAdsManifestParsingOptimization() {
        return mShouldEnableEmptyAdsManifestParsingOptimization.getValue();
    }

    /**
     * Returns the set read from ads_offerTypeBlackList, which holds offer types.
     */
    public Set<String> getBlackListAdTypes() {
        return mBlackListOfferTypes.getValue();
    }

    /**
     * Returns ads_dumpVastManifestToLogs, which is false by default.
     */
    public boolean shouldDumpVastManifestToLogs() {
        return mDumpVastManifestToLogs.getValue();
    }

    /**
     * @return Whether we should enable re-use of cached ad clips.
     */
    public boolean isAdIdBasedCachingEnabled() {
        return mEnabledAdIdBasedCaching.getValue();
    }

    /**
     * @return Whether we should enable draper pre-roll caching by persisting the caches across sessions.
     */
    public boolean isPersistentCacheForDraperPreRollsEnabled() {
        return mEnablePersistentCacheForDraperPreRolls.getValue();
    }

    /**
     * @return Whether we should enable AVOD pre-roll caching by persisting the caches across sessions.
     */
    public boolean isPersistentCacheForAvodPreRollsEnabled() {
        return mEnablePersistentCacheForAvodPreRolls.getValue();
    }


    /**
     * Get the time slot around ad marker, where we should be selecting an ad.
     */
    @Nonnull
    public TimeSpan getAdSelectionTimeSpan() {
        return mAdSelectionTimeSpan.getValue();
    }

    /**
     * @return true if and only if adBreak represents a draper ad break.
     */
    public boolean isAdBreakDraper(@Nonnull final AdBreak adBreak) {
        // A null break throws NullPointerException with the message "adBreak"; the @Nonnull
        // annotation alone does not stop the call.
        Preconditions.checkNotNull(adBreak, "adBreak");

        final String sspType = adBreak.getAdSystem();
        // The ad system is lowercased before lookup, so configured draper types must themselves be
        // lowercase to match. For example, "ATVDraperSchedulingService" becomes
        // "atvdraperschedulingservice" and matches the default entry, while an entry configured
        // with capitals would never match. A null ad system yields false.
        return sspType != null && mDraperTypes.getValue().contains(sspType.toLowerCase());
    }

    /**
     * Used to send ad buffering status after it has been buffering for x seconds.
     *
     * @return time to wait for with ad in buffering status.
     */
    public TimeSpan getAdClipBufferingTimeout() {
        return mAdClipBufferingTimeout.getValue();
    }

    /**
     * Indicates whether push CIA pre-roll ads are enabled.
     *
     * If the debug configuration is enabled, the configured value is returned;
     * otherwise this always returns false.
     * @return whether push CIA pre-roll ads are enabled.
     */
    public boolean getAdMasterEnabled() {
        // The debug check comes first, so outside debug configuration the ads_adMaster_enabled
        // setting is never read and this always returns false.
        if (!Framework.isDebugConfigurationEnabled()) {
            return false;
        }
        return mAdMasterEnabled.getValue();
    }

    /**
     * Get the injected pre-roll ad cuepoint metadata.
     * @return the pre-roll ad cuepoint metadata.
     */
    @Nonnull
    public CuepointPlaylist getAdMasterInjectedCuepoint() {

        // Nothing here is cached: every call builds a new playlist and reads the configured
        // manifest URL again, on the calling thread.
        final CuepointPlaylist.Builder builder = new CuepointPlaylist.Builder();
        final CuepointPlaylistMetadata.Builder dataBuider = new CuepointPlaylistMetadata.Builder();

        // Set the countdown flag before build(); the playlist receives the built metadata object,
        // not the builder.
        dataBuider.showCountdownTimer = true;
        builder.additionalMetadata = dataBuider.build();

        try {
            // The stream is read into a string with IOUtils from the AWS SDK before the format is
            // assigned.
            builder.encodedManifest = IOUtils.toString(new URL(mAdMasterEncodedManifestURL.getValue()).openStream());
        } catch (IOException e) {
            // Any IOException, including a malformed URL since MalformedURLException extends
            // IOException, leaves an empty manifest instead of propagating, so URL and network
            // failures still produce a playlist.
            builder.encodedManifest = "";
        }
        // The format is set to VMAP_VAST even when the manifest fell back to an empty string.
        builder.format = ManifestFormat.VMAP_VAST;

        return builder.build();
    }

    /**
     * Get the injected pre-roll ad cuepoint Learn More URL.
     * @return the pre-roll ad cuepoint learn more url.
     */
    @Nonnull
    public String getAdMasterInjectedLearnMoreURL() {
        return mAdMasterLearnMoreURL.getValue();
    }

    /**
     * If skip is enabled for push CIA pre-roll ads, getAdSkipInfo returns the AdSkipInfo object
     * which has all the necessary skip info.
     *
     * @return the AdSkipInfo object if enabled, otherwise null
     */
    @Nullable
    public AdSkipInfo getAdSkipInfo() {
        // Returns null when skip is disabled, so callers must handle null. When enabled, every
        // call returns a new AdSkipInfo built from true and the two fixed constants, 2 and 0.
        if (!mAdMasterSkipEnabled.getValue()) {
            return null;
        }

        return new AdSkipInfo(true, AD_MASTER_SKIP_SHOW_AFTER_SECONDS, AD_MASTER_SKIP_MINIMUM_AD_LENGTH);
    }

    /**
     * Indicates if user can add title to watchlist.
     * @return true if user can add title to watchlist.
     */
    public boolean getAddToWatchlistEnabled() {
        return mAdMasterAddToWatchlistEnabled.getValue();
    }

    /**
     * @return Whether we should aggressively cache mid-roll ad clips.
     */
    public boolean isMidRollAggressiveCachingEnabled() {
        return this.mAdMidRollAggressiveCaching.getValue();
    }

    /**
     * @return true if Bolt HTTP client should be used for ads requests.
     */
    public boolean isBoltHttpClientEnabledForAds() { return mUseBoltHttp.getValue(); }

    /**
     * @return true if the ad proxy should report device type.
     */
    public boolean shouldUseDeviceUserAgent() { return mUseDeviceUserAgent.getValue(); }

    /**
     * @return true if cuepoints for child profiles should be suppressed.
     */
    public boolean shouldSuppressCuepointsForChildRole() {
        return mSuppressCuepointsForChildRole.getValue();
    }

    /**
     * @return true if ad clip start/stop reporting should be suppressed
     */
    public boolean shouldSuppressAdClipStartStopReporting() {
        return mSuppressAdClipStartStopReporting.getValue();
    }

    /**
     * @return true if aloysius state transitions for ads should be enabled
     */
    public boolean isAdsAloysiusStateTransitionEnabled() {
        return mIsAdsAloysiusStateTransitionEnabled.getValue();
    }
}
