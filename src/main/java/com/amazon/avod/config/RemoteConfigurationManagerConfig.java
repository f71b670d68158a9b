package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nullable;

/**
 * Config values related to the RemoteConfigurationManager.
 */
public class RemoteConfigurationManagerConfig extends ConfigBase {
    private final ConfigurationValue<Long> mArcusRefreshTimeInMinutes;
    private final ConfigurationValue<String> mConfigId;

    /**
     * The holder class defers construction to the first getInstance call, and JVM class
     * initialization makes it run once across threads.
     */
    private static class SingletonHolder {
        private static final RemoteConfigurationManagerConfig INSTANCE = new RemoteConfigurationManagerConfig();
    }

    /**
     * Get the singleton instance of {@code RemoteConfigurationManagerConfig}.
     */
    public static RemoteConfigurationManagerConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    RemoteConfigurationManagerConfig() {
        super("aiv.ArcusConfig");

        // Default to seven days (7 days * 24 hours * 60 minutes).
        mArcusRefreshTimeInMinutes = newLongConfigValue("ArcusTTL", 10080, ConfigType.SERVER);
        // The default value should ALWAYS be null here.
        mConfigId = newStringConfigValue("ArcusConfigId", null, ConfigType.SERVER);
    }

    /**
     * @return frequency, in minutes, for remote configuration to be refreshed.
     */
    public long getArcusRefreshTimeInMinutes() {
        return mArcusRefreshTimeInMinutes.getValue();
    }

    /**
     * @return id used to identify the values to download from Arcus; defaults to {@code null}.
     */
    @Nullable
    public String getArcusConfigId() {
        return mConfigId.getValue();
    }
}
