package com.amazon.avod.playback.config;

/**
 * Key rotation config class to contain server pushed configs.
 */
public class LiveKeyRotationConfig extends amazon.android.config.ServerConfigBase {
    private final amazon.android.config.ConfigurationValue<Long> mMaxLiveKeyRotationRestartDelayMillis;

    /**
     * Get the instance of this config class.
     */
    public static final LiveKeyRotationConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LiveKeyRotationConfig() {
        // Default upper bound is 7000 ms, which is 7 seconds, unless the server pushes another
        // value.
        mMaxLiveKeyRotationRestartDelayMillis = newLongConfigValue("liveKeyRotation_maxLiveKeyRotationRestartDelayMillis", 7000L);
    }

    /**
     * @return The maximum delay in milliseconds before playback restarts for live key rotation
     */
    public long getMaxLiveKeyRotationRestartDelayMillis() {
        return mMaxLiveKeyRotationRestartDelayMillis.getValue();
    }

    private static final class SingletonHolder {

        private static final LiveKeyRotationConfig INSTANCE = new LiveKeyRotationConfig();

    }
}
