/*
 * Holds server-controlled settings for automatically retrying downloads that failed on a full
 * disk: a threshold in bytes and an on/off switch. A single shared instance is created by the
 * holder class on the first call to getInstance.
 */
package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Config for automatically retrying downloads that failed because the disk was full.
 */
public class DownloadDiskFullAutoRetryConfig extends ConfigBase {
    private final ConfigurationValue<Long> mDownloadDiskFullRetryThresholdBytes;

    private final ConfigurationValue<Boolean> mIsAutoRetryEnabled;

    public static DownloadDiskFullAutoRetryConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    DownloadDiskFullAutoRetryConfig() {
        super("aiv.downloadDiskFullRetryThreshold");

        // Defaults to 300,000,000 bytes when the server supplies no value.
        mDownloadDiskFullRetryThresholdBytes = newLongConfigValue(
                "downloadDiskFullRetryThreshold", 300000000L,
                ConfigType.SERVER);


        // Retrying is on unless the server turns it off.
        mIsAutoRetryEnabled = newBooleanConfigValue(
                "downloadDiskFullRetryEnabled", true, ConfigType.SERVER);
    }

    public long getDiskFullRetryThresholdBytes() {
        return mDownloadDiskFullRetryThresholdBytes.getValue();
    }

    public boolean isEnabled() {
        return mIsAutoRetryEnabled.getValue();
    }

    private static class SingletonHolder {
        private static final DownloadDiskFullAutoRetryConfig INSTANCE =
                new DownloadDiskFullAutoRetryConfig();
    }
}
