package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;

/**
 * Provides config that is specific for the streaming playback engine.
 */
public class SyeConfig extends ConfigBase {
    /**
     * Builds a new instance.
     */
    protected SyeConfig() {
        // The string passed to ConfigBase is this class's config name.
        super("SyeConfig");
    }

    /**
     * @return The singleton instance of this class.
     */
    public static SyeConfig getInstance() {
        // SingletonHolder is loaded only on the first call here, so the instance and all of its
        // config values are created then. JVM class initialization makes that creation
        // thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Possible states of the engine being used.
     */
    private enum SyeSwitch {
        /**
         * The SYE player is disabled.
         */
        OFF,
        /**
         * Internal beta users use the SYE player.
         */
        BETA,
        /**
         * Users in the weblab treatment use the SYE player.
         */
        WEB_LAB,
        /**
         * Everyone uses the SYE player.
         */
        ON
    }

    /**
     * These three are read from their own singletons when this instance is built, so those
     * singletons must be usable by the first getInstance call.
     */
    private final ExperimentManager mExperimentManager = ExperimentManager.getInstance();
    private final BetaConfig mBetaConfig = BetaConfig.getInstance();
    private final DeviceIdentity mDeviceIdentity = DeviceProperties.getInstance();

    /**
     * This defaults to OFF, so with no server value the player is disabled unless the whitelist
     * below matches the device.
     */
    private final ConfigurationValue<SyeSwitch> mSyePlayerEnabled
            = newEnumConfigValue("SyeConfig_SyePlayerEnabled_3", SyeSwitch.OFF, SyeSwitch.class, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mPreferredStartBitrate
            = newIntConfigValue("SyeConfig_PreferredStartBitrate", 2500000, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mDefaultFrameRate
            = newIntConfigValue("SyeConfig_DefaultFrameRate", 60, ConfigType.SERVER);
    /**
     * The key string, not the field name, identifies the server value. Changing a key drops any
     * value already set under it.
     */
    private final ConfigurationValue<Integer> mMaxContentWidth
            = newIntConfigValue("SyeConfig_MaxContentWdith", 1920, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mMaxConfentHeight
            = newIntConfigValue("SyeConfig_MaxContentHeight", 1080, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mRetryIntervalMillis
            = newIntConfigValue("SyeConfig_RetryIntervalMillis", 500, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mStatisticsNotificationIntervalMillis
            = newIntConfigValue("SyeConfig_StatisticsNotificationInterval", 5000, ConfigType.SERVER);
    /**
     * A default of 0 asks for no added delay.
     */
    private final ConfigurationValue<Integer> mPreferredDelayMillis
            = newIntConfigValue("SyeConfig_PreferredDelayMillis", 0, ConfigType.SERVER);
    private final ConfigurationValue<Long> mSeekPaddingMillis
            = newLongConfigValue("SyeConfig_SeekPaddingMillis", 5000L, ConfigType.SERVER);
    private final ConfigurationValue<Long> mLiveRangeMillis
            = newLongConfigValue("SyeConfig_LiveRangeMillis", 5000L, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mEgressContactTimeThresholdMillis
            = newIntConfigValue("SyeConfig_EgressContactTimeThresholdMillis", 500, ConfigType.SERVER);

    /**
     * This defaults to false. It is checked before the switch, so a device it matches gets the
     * player even when the switch is OFF.
     */
    private final WhitelistBlacklistAvailabilityConfig mSyePlayerEnabledWhiteList
            = new WhitelistBlacklistAvailabilityConfig("SyeConfig_SyePlayerEnabled", false);
    private final ConfigurationValue<Boolean> mContinuePlayInBackground
            = newBooleanConfigValue("SyeConfig_ContinuePlayInBackground", true, ConfigType.SERVER);

    private final ConfigurationValue<Integer> mMaxHFRDisplayWidth
            = newIntConfigValue("SyeConfig_MaxHFRWidth", 1920, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mMaxHFRDisplayHeight
            = newIntConfigValue("SyeConfig_MaxHFRHeight", 1080, ConfigType.SERVER);

    private final ConfigurationValue<Integer> mLoadingStallHoldOffDurationMillis
            = newIntConfigValue("SyeConfig_LoadingStallHoldOffDurationMillis", 2000, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mPlayingStallHoldOffDurationMillis
            = newIntConfigValue("SyeConfig_PlayingStallHoldOffDurationMillis", 2000, ConfigType.SERVER);
    /**
     * A default of 0 means no wait before a stalled play session enters loading.
     */
    private final ConfigurationValue<Integer> mPlayingStallThresholdMillis
            = newIntConfigValue("SyeConfig_PlayingStallThresholdMillis", 0, ConfigType.SERVER);
    private final ConfigurationValue<Integer> mStallPlayingThresholdMillis
            = newIntConfigValue("SyeConfig_StallPlayingThresholdMillis", 1000, ConfigType.SERVER);

    /**
     * Returns whether the SYE player is to be enabled.
     *
     * @return {@code true}, if SYE player is to be enabled, {@code false}, otherwise.
     */
    public boolean isPlayerEnabled() {
        // Check the whitelist first to see if we should whitelist the device
        if (mSyePlayerEnabledWhiteList.isAvailableForDevice(mDeviceIdentity)) {
            // The whitelist overrides every switch state, including OFF.
            return true;
        }

        // The switch is read on every call and never cached in this class.
        final SyeSwitch value = mSyePlayerEnabled.getValue();
        switch (value) {
            case OFF:
                return false;
            case BETA:
                return mBetaConfig.isInternalBeta();
            case WEB_LAB:
                // This ignores interrupts, so the first call in this branch can block the calling
                // thread until the experiment manager has initialized.
                mExperimentManager.waitOnInitializationUninterruptibly();
                // Only treatment 1 enables the player. Control and any other treatment return
                // false.
                return PlaybackWeblabs.isTreatment1(mExperimentManager.get("AIVPLAYERS_12263_177208"));
            case ON:
                return true;
            default:
                // This is unreachable while every SyeSwitch constant has a case. A constant added
                // without a case fails loudly here instead of silently disabling the player.
                throw new IllegalArgumentException(String.format("Please handle new SyeSwitch state: %s", value.name()));
        }
    }

    /**
     * @return Preferred start bitrate.
     */
    public int getPreferredStartBitrate() {
        return mPreferredStartBitrate.getValue();
    }

    /**
     * @return Default frame rate.
     */
    public int getDefaultFrameRate() {
        return mDefaultFrameRate.getValue();
    }

    /**
     * @return The maximum width of content being played.
     */
    public int getMaxContentWidth() {
        return mMaxContentWidth.getValue();
    }

    /**
     * @return The maximum height of content being played.
     */
    public int getMaxContentHeight() {
        return mMaxConfentHeight.getValue();
    }

    /**
     * @return The retry interval in milliseconds.
     */
    public int getRetryIntervalMillis() {
        return mRetryIntervalMillis.getValue();
    }

    /**
     * @return The interval at which to notify about playback statistics changes.
     */
    public int getStatisticsNotificationIntervalMillis() {
        return mStatisticsNotificationIntervalMillis.getValue();
    }

    /**
     * @return The preferred delay in Milliseconds.
     */
    public int getPreferredDelayMillis() {
        return mPreferredDelayMillis.getValue();
    }

    /**
     * @return The seek padding in milliseconds.
     */
    public long getSeekPaddingMillis() {
        return mSeekPaddingMillis.getValue();
    }

    /**
     * @return The playable range considered still Live.
     */
    public long getLiveRangeMillis() {
        return mLiveRangeMillis.getValue();
    }

    /**
     * @return The egress contact time threshold in milliseconds.
     */
    public int getEgressContactTimeThresholdMillis() {
        return mEgressContactTimeThresholdMillis.getValue();
    }

    /**
     * @return Whether playback continues when the app goes into the background.
     */
    public boolean getContinuePlayInBackground() {
        return mContinuePlayInBackground.getValue();
    }

    /**
     * @return maximum display width for HFR.
     */
    public int getMaxHFRDisplayWidth() {
        return mMaxHFRDisplayWidth.getValue();
    }

    /**
     * @return maximum display height for HFR.
     */
    public int getMaxHFRDisplayHeight() {
        return mMaxHFRDisplayHeight.getValue();
    }

    /**
     * @return The number of milliseconds to wait after a loading stall before alerting the UI.
     */
    public int getLoadingStallHoldOffDurationMillis() {
        return mLoadingStallHoldOffDurationMillis.getValue();
    }

    /**
     * @return The number of milliseconds to wait after a Playing stall before alerting the UI.
     */
    public int getPlayingStallHoldOffDurationMillis() {
        return mPlayingStallHoldOffDurationMillis.getValue();
    }


    /**
     * @return The number of milliseconds to wait before a play session enters loading state
     * following a Stall.
     */
    public int getPlayingStallThresholdMillis() {
        return mPlayingStallThresholdMillis.getValue();
    }

    /**
     * @return The number of milliseconds to wait before a play session moves from stalling to playing.
     */
    public int getStallPlayingThresholdMillis() {
        return mStallPlayingThresholdMillis.getValue();
    }

    /**
     * Provides the singleton instance of {@link SyeConfig}.
     */
    private static class SingletonHolder {
        //Lazy-loaded, memory efficient singleton
        private static final SyeConfig INSTANCE = new SyeConfig();
    }
}
