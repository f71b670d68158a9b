/*
 * Exposes the content-cache and live-cache settings as one shared object. Each private field is a
 * configuration value built through the MediaConfigBase factory methods from a key and a default.
 * Each public getter returns that value's getValue() result on every call rather than keeping a
 * copy, and converts the two megabyte size settings to bytes or kilobytes on the way out. Callers
 * reach it only through INSTANCE, because the constructor is private.
 */
package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.util.DataUnit;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Gets configuration related to Cache.
 */
public class CacheConfig extends MediaConfigBase {

    /**
     * Created eagerly when the class initializes, so every caller shares this one object and the
     * configuration values its field initializers create.
     */
    public static final CacheConfig INSTANCE = new CacheConfig();

    /**
     * Defaults to 8 seconds and is handed back as a TimeSpan by getDurationToCache.
     */
    private final TimeConfigurationValue mDurationToCache = newTimeConfigurationValue(
        "cache_durationToCacheSeconds", TimeSpan.fromSeconds(8), TimeUnit.SECONDS);
    /**
     * The enum class is passed alongside the default MEDIUM so the value can be typed as
     * MediaQuality.
     */
    private final ConfigurationValue<MediaQuality> mQualityToCache = newEnumConfigValue(
            "cache_qualityToCache", MediaQuality.MEDIUM, MediaQuality.class);
    private final ConfigurationValue<Boolean> mUseStaticCacheQuality = newBooleanConfigValue(
            "cache_useStaticCacheQuality", false);
    /**
     * Defaults to 200 records; getMaxNumberOfCacheRecords unboxes it to an int.
     */
    private final ConfigurationValue<Integer> mMaxCacheRecords = newIntConfigValue(
            "cache_maxNumRecords", 200);
    /**
     * Held in megabytes (default 1024) and turned into bytes only inside
     * getMinimalFreeSpaceInBytes.
     */
    private final ConfigurationValue<Long> mMinFreeSpaceMB = newLongConfigValue(
            "cache_minFreeSpaceMB", 1024);
    /**
     * Also held in megabytes (default 200); getMaxCacheSizeInKb converts it to kilobytes when
     * read.
     */
    private final ConfigurationValue<Long> mMaxCacheSizeMB = newLongConfigValue(
            "cache_maxCacheSizeMB", 200);
    private final ConfigurationValue<Integer> mMaxNumberOfTries = newIntConfigValue(
            "cache_maxNumberOfTries", 5);
    /**
     * Defaults to false, so shouldBlockCachingOnForegroundApplication returns false unless this
     * key is configured.
     */
    private final ConfigurationValue<Boolean> mShouldBlockCachingOnForegroundApplication = newBooleanConfigValue(
            "cache_shouldBlockCachingOnForegroundApplication_2", false);
    /**
     * The default set holds the single prefix string given here, and
     * getForegroundApplicationPrefixWhitelist returns the set from getValue unchanged.
     */
    private final ConfigurationValue<Set<String>> mForegroundApplicationPrefixWhitelist = newSemicolonDelimitedStringSetConfigurationValue(
            "cache_foregroundApplicationPrefixWhitelist", new String[]{"com.amazon"});

    /**
     * The default is written in hours while DAYS is the unit passed: 336 hours equals 14 days.
     */
    private final TimeConfigurationValue mTimeToLive = newTimeConfigurationValue(
            "cache_TimeToLiveDays", TimeSpan.fromHours(336), TimeUnit.DAYS);
    /**
     * Defaults to 12 hours and is read back through getExpirationCheckFrequency.
     */
    private final TimeConfigurationValue mExpirationCheckFrequency = newTimeConfigurationValue(
            "cache_TimeToLiveCheckHours", TimeSpan.fromHours(12), TimeUnit.HOURS);

    /**
     * Defaults to 6 hours and is returned by getTimeIntervalToReportCacheMetrics.
     */
    private final TimeConfigurationValue mTimeIntervalToReportCacheMetrics = newTimeConfigurationValue("cache_TimeToReportNumberOfTitlesAndMemoryCached", TimeSpan.fromHours(6), TimeUnit.HOURS);

    /**
     * Defaults to true, unlike the foreground-application flag, so the getter returns true unless
     * configured otherwise.
     */
    private final ConfigurationValue<Boolean> mShouldBlockCachingOfUnownedContent = newBooleanConfigValue("cache_shouldBlockCachingOfUnownedContent", true);

    private final ConfigurationValue<Boolean> mIsRecordExpiryValidationEnabled = newBooleanConfigValue(
            "cache_isRecordExpiryValidationEnabled", true);

    /* ************** Live Cache Configuration Parameters ************** */
    private final ConfigurationValue<Boolean> mIsLiveCachePeriodicExpiryCheckEnabled = newBooleanConfigValue(
            "liveCache_isPeriodicExpiryCheckEnabled", true);
    /**
     * Live defaults differ in scale: 60 minutes here and for mLiveTimeToLive, but only 60 seconds
     * for mLiveSessionTimeToLive.
     */
    private final TimeConfigurationValue mLiveExpirationCheckFrequency = newTimeConfigurationValue(
            "liveCache_timeToLiveCheckMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

    private final TimeConfigurationValue mLiveTimeToLive = newTimeConfigurationValue(
            "liveCache_timeToLiveMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);
    /**
     * Defaults to 60 seconds and is returned by getLiveSessionTimeToLive, annotated non-null.
     */
    private final TimeConfigurationValue mLiveSessionTimeToLive = newTimeConfigurationValue(
            "liveCache_sessionTimeToLiveSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);
    private final ConfigurationValue<Boolean> mIsTimeToLiveEvictionEnabled = newBooleanConfigValue(
            "liveCache_isTimeToLiveEvictionEnabled", true);
    private final ConfigurationValue<Boolean> mShouldCacheLiveContentSessions = newBooleanConfigValue("liveCache_shouldCacheContentSessions", true);
    /**
     * Defaults to 2; getMaxCachedLiveContentSessionCount unboxes it to an int.
     */
    private final ConfigurationValue<Integer> mMaxCachedLiveContentSessionCount = newIntConfigValue("liveCache_maxCachedContentSessionCount", 2);
    /**
     * Defaults to 2 tries, compared with 5 for mMaxNumberOfTries.
     */
    private final ConfigurationValue<Integer> mLiveMaxNumberOfTries = newIntConfigValue(
            "liveCache_maxTryCount", 2);

    /**
     * The field initializers above run as part of this constructor before its empty body, so each
     * configuration value exists as soon as INSTANCE does.
     */
    private CacheConfig() {
        // singleton
    }

    public boolean isRecordExpiryValidationEnabled() {
        return mIsRecordExpiryValidationEnabled.getValue();
    }

    /* ************** Live Cache Configuration Getters ************** */
    public boolean isLiveCachePeriodicExpiryCheckEnabled() {
        return mIsLiveCachePeriodicExpiryCheckEnabled.getValue();
    }

    public TimeSpan getLiveExpirationCheckFrequency() {
        return mLiveExpirationCheckFrequency.getValue();
    }

    public @Nonnull TimeSpan getTimeToLive() {
        return mTimeToLive.getValue();
    }

    public boolean shouldCacheLiveContentSessions() {
        return mShouldCacheLiveContentSessions.getValue();
    }

    public int getMaxCachedLiveContentSessionCount() {
        return mMaxCachedLiveContentSessionCount.getValue();
    }

    public @Nonnull TimeSpan getLiveTimeToLive() {
        return mLiveTimeToLive.getValue();
    }

    public @Nonnull TimeSpan getLiveSessionTimeToLive() {
        return mLiveSessionTimeToLive.getValue();
    }

    public boolean isTimeToLiveEvictionEnabled() {
        return mIsTimeToLiveEvictionEnabled.getValue();
    }

    public int getLiveMaxNumberOfTries() {
        return mLiveMaxNumberOfTries.getValue();
    }

    public TimeSpan getExpirationCheckFrequency() {
        return mExpirationCheckFrequency.getValue();
    }

    public TimeSpan getDurationToCache() {
        return mDurationToCache.getValue();
    }

    public MediaQuality getQualityToCache() {
        return mQualityToCache.getValue();
    }

    public boolean useStaticCacheQuality() {
        return mUseStaticCacheQuality.getValue();
    }

    public int getMaxNumberOfCacheRecords() {
        return mMaxCacheRecords.getValue();
    }

    public long getMinimalFreeSpaceInBytes() {
        // DataUnit turns the stored megabyte count into bytes, and the result is returned as a
        // long.
        return DataUnit.MEGABYTES.toBytes(mMinFreeSpaceMB.getValue());
    }

    public long getMaxCacheSizeInKb() {
        // The explicit long cast narrows whatever DataUnit.toKiloBytes returns for the stored
        // megabyte value.
        return (long)DataUnit.MEGABYTES.toKiloBytes(mMaxCacheSizeMB.getValue());
    }

    public int getMaxNumberOfTries() {
        return mMaxNumberOfTries.getValue();
    }

    public boolean shouldBlockCachingOnForegroundApplication() {
        return mShouldBlockCachingOnForegroundApplication.getValue();
    }

    public Set<String> getForegroundApplicationPrefixWhitelist() {
        return mForegroundApplicationPrefixWhitelist.getValue();
    }

    public TimeSpan getTimeIntervalToReportCacheMetrics() {
        return mTimeIntervalToReportCacheMetrics.getValue();
    }

    public boolean shouldBlockCachingOfUnownedContent() {
        return mShouldBlockCachingOfUnownedContent.getValue();
    }
}
