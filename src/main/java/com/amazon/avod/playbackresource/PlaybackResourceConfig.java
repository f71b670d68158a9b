/*
 * Holds playback-resource settings as named, typed configuration values with built-in defaults,
 * exposed through a lazily created singleton. Each getter reads its value through getValue and
 * converts it where needed: minute-based times become milliseconds or whole minutes, and the
 * schedule token becomes an Optional. PlaybackItemCache reads getCacheSize and
 * getCacheToLiveTimeMillis once, when its own singleton is built.
 */
package com.amazon.avod.playbackresource;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class PlaybackResourceConfig extends ConfigBase {
    // Default Live schedule config urn
    private static final String DEFAULT_TOKEN = "kindle-player-1";

    /**
     * getLiveScheduleConfigToken wraps this value with fromNullable, so a null setting reaches
     * callers as absent rather than null; the default is DEFAULT_TOKEN.
     */
    private final ConfigurationValue<String> mLiveScheduleConfigToken = newStringConfigValue(
            "playbackResource_liveScheduleConfigToken", DEFAULT_TOKEN, ConfigType.SERVER);

    /**
     * Default of 10 entries; PlaybackItemCache uses it as its cache limit.
     */
    private final ConfigurationValue<Integer> mCacheSize = newIntConfigValue("playbackResources_cacheSize", 10, ConfigType.SERVER);

    /**
     * Stored in minutes, with a default start offset of 0.
     */
    private final TimeConfigurationValue mLinearRestrictionStartOffset =
            new TimeConfigurationValue(
                    newLongConfigValue("playbackResources_linearRestrictionStartOffsetMinutes", 0, ConfigType.SERVER),
                    TimeUnit.MINUTES);

    /**
     * Default end offset is 16 * 60 = 960 minutes, that is 16 hours.
     */
    private final TimeConfigurationValue mLinearRestrictionEndOffset =
            new TimeConfigurationValue(
                    newLongConfigValue("playbackResources_linearRestrictionEndOffsetMinutes", 16 * 60, ConfigType.SERVER),
                    TimeUnit.MINUTES);

    /**
     * TimeUnit.MINUTES.toMinutes(5) is just 5, so the default time to live is 5 minutes.
     */
    private final ConfigurationValue<Long> mCacheToLiveTimeMinutes = newLongConfigValue(
            "playbackResources_cacheToLiveTimeMinutes",
            TimeUnit.MINUTES.toMinutes(5),
            ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsLiveLinearRestrictionEnabled =
            newBooleanConfigValue("playbackResources_isLiveLinearRestrictionEnabled", false, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mIsHttpsSubtitleUrlsRequestEnabled =
            newBooleanConfigValue("playback_enable_https_subtitle_urls_request", true, ConfigType.SERVER);

    /**
     * The capabilities are kept as one comma-separated string and returned unchanged by
     * getLiveManifestCapabilities.
     */
    private final ConfigurationValue<String> mLiveManifestCapabilities = newStringConfigValue(
            "playbackResources_liveManifestCapabilities", "live,accumulating,patternTemplate", ConfigType.SERVER);

    /**
     * Separate from mCacheToLiveTimeMinutes, also defaulting to 5 minutes, and read through
     * getPlayerResourcesCacheToLiveTimeMillis.
     */
    private final ConfigurationValue<Long> mPlayerResourcesCacheToLiveTimeMinutes =
            newLongConfigValue("playerResources_cacheToLiveTimeMinutes", TimeUnit.MINUTES.toMinutes(5), ConfigType.SERVER);

    /**
     * This flag and the five below it default to true, and their should-getters return them as
     * stored.
     */
    private final ConfigurationValue<Boolean> mShouldAppendManufacturerInfo =
            newBooleanConfigValue("playback_shouldAppendManufacturerInfo", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldAppendModelInfo =
            newBooleanConfigValue("playback_shouldAppendModelInfo", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldAppendChipsetInfo =
            newBooleanConfigValue("playback_shouldAppendChipsetInfo", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldAppendOSVersionInfo =
            newBooleanConfigValue("playback_shouldAppendOSVersionInfo", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldUTF8EncodeCommonParams =
            newBooleanConfigValue("playback_shouldUTF8EncodeCommonParams", true, ConfigType.SERVER);

    private final ConfigurationValue<Boolean> mShouldAppendPlayerVersionParams =
            newBooleanConfigValue("playback_shouldAppendPlayerVersionParams", true, ConfigType.SERVER);

    /**
     * The holder class is initialized on the first call and only once, so every caller shares one
     * instance.
     */
    public static final PlaybackResourceConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Package-private, so code outside this package gets the shared instance from getInstance.
     */
    PlaybackResourceConfig() {
        super("PlaybackResourceConfig");
    }

    public Optional<String> getLiveScheduleConfigToken() {
        return Optional.fromNullable(mLiveScheduleConfigToken.getValue());
    }

    public long getCacheToLiveTimeMillis() {
        // Converts the stored minutes to milliseconds, turning the default 5 into 300000.
        // PlaybackItemCache passes the result as the expiry of its PlaybackItemCacheConfig, which
        // declares milliseconds.
        return TimeUnit.MINUTES.toMillis(mCacheToLiveTimeMinutes.getValue());
    }

    /* Just storing the last N PlaybackResources */
    public int getCacheSize() {
        // Unboxes the configured Integer, 10 by default, which PlaybackItemCache uses as its entry
        // limit.
        return mCacheSize.getValue();
    }

    // Offsets in minutes (defaults 0 and 16 hours) used for the restriction of live linear playback requests.
    public int getLinearRestrictionStartOffsetMinutes() {
        // Whole minutes from getTotalMinutes, 0 by default; the end offset below is 960 by
        // default.
        return mLinearRestrictionStartOffset.getValue().getTotalMinutes();
    }

    public int getLinearRestrictionEndOffsetMinutes() {
        return mLinearRestrictionEndOffset.getValue().getTotalMinutes();
    }

    /**
     * Whether or not the adding of the restriction query parameter for a Live Linear playback request is enabled
     */
    public boolean isLiveLinearRestrictionEnabled() {
        return mIsLiveLinearRestrictionEnabled.getValue();
    }

    /**
     * Whether or not the request of subtitle URLs from PRS is performed via HTTPs protocol
     */
    public boolean isHttpsSubtitleUrlsRequestEnabled() {
        return mIsHttpsSubtitleUrlsRequestEnabled.getValue();
    }

    /**
     * The value of the liveManifestCapabilities parameter sent to PRS when retrieving the manifest for a live channel.
     * By default the value is live,accumulating,patternTemplate.
     */
    @Nonnull
    public String getLiveManifestCapabilities() {
        return mLiveManifestCapabilities.getValue();
    }

    public long getPlayerResourcesCacheToLiveTimeMillis() {
        // Same minute-to-millisecond conversion as getCacheToLiveTimeMillis, giving 300000 ms for
        // the default 5 minutes.
        return TimeUnit.MINUTES.toMillis(mPlayerResourcesCacheToLiveTimeMinutes.getValue());
    }

    public boolean shouldAppendManufacturerInfo() {
        return mShouldAppendManufacturerInfo.getValue();
    }

    public boolean shouldAppendModelInfo() {
        return mShouldAppendModelInfo.getValue();
    }

    public boolean shouldAppendChipsetInfo() {
        return mShouldAppendChipsetInfo.getValue();
    }

    public boolean shouldAppendOSVersionInfo() {
        return mShouldAppendOSVersionInfo.getValue();
    }

    public boolean shouldUTF8EncodeCommonParams() {
        return mShouldUTF8EncodeCommonParams.getValue();
    }

    public boolean shouldAppendPlayerVersionParams() {
        return mShouldAppendPlayerVersionParams.getValue();
    }

    private static class SingletonHolder {
        private static final PlaybackResourceConfig INSTANCE = new PlaybackResourceConfig();
    }
}
