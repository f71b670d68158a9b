package com.amazon.avod.media.drm;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;

/**
 * Config provider for various configurable MediaDRM related settings
 */
public class MediaDrmConfig extends MediaConfigBase {

    /**
     * Whether or not we should generate CryptoInfo data for clear samples
     */
    private final ConfigurationValue<Boolean> mGenerateCryptoInfoForClearSamples =
            newBooleanConfigValue("mediadrm_generateCryptoInfoForClearSamples", false);

    /**
     * Whether or not we should pre-load MediaDrm on startup.
     */
    private final ConfigurationValue<Boolean> mPreLoadMediaDrmOnStartup =
            newBooleanConfigValue("mediadrm_preLoadMediaDrmOnStartup", true);

    /**
     * Flag controls whether mediadrm is multi-session enabled
     */
    private final ConfigurationValue<Boolean> mIsMediaDrmMultiSessionEnabled
            = newBooleanConfigValue("mediadrm_multiSessionEnabled_2", false);

    /**
     * Flag to control whether the MediaDrm challenge replay is enabled
     */
    private final ConfigurationValue<Boolean> mIsMediaDrmChallengeReplayEnabled =
            newBooleanConfigValue("mediadrm_challengeReplayEnabled", false, ConfigType.SERVER);

    /**
     * Singleton - lazy-loaded
     */
    public static MediaDrmConfig getInstance() {
        // The holder class is initialised on the first call, and JVM class initialisation creates
        // exactly one instance without explicit locking.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that getInstance is the only way to obtain the config.
     */
    private MediaDrmConfig() {
    }

    /**
     * @return true if we should generate CryptoInfo data for clear samples, false otherwise
     */
    public boolean shouldGenerateCryptoInfoForClearSamples() {
        return mGenerateCryptoInfoForClearSamples.getValue();
    }

    /**
     * @return true if we should pre-load MediaDrm on startup.
     */
    public boolean shouldPreLoadMediaDrmOnStartup() {
        return mPreLoadMediaDrmOnStartup.getValue();
    }

    /**
     * @return true if MediaDRM should be MultiSession enabled.
     */
    public boolean isMediaDrmMultiSessionEnabled() {
        return mIsMediaDrmMultiSessionEnabled.getValue();
    }

    /**
     * @return true if the MediaDrm challenge replay is enabled
     */
    public boolean isMediaDrmChallengeReplayEnabled() {
        // This flag is created with ConfigType.SERVER; the other three flags here use the default
        // config type. It defaults to false.
        return mIsMediaDrmChallengeReplayEnabled.getValue();
    }

    /**
     * Lazy initialization
     */
    private static final class SingletonHolder {
        /**
         * Held in a nested class so the config values are created only when getInstance is first
         * used.
         */
        public static final MediaDrmConfig INSTANCE = new MediaDrmConfig();
    }

}
