/*
 * Lazily created singleton that holds two configuration values: a device type description supplied
 * by the server and an internal flag recording that server configuration has been downloaded.
 * Callers set the flag once server configs arrive and read both values through the getters. The
 * holder class delays building the instance until getInstance is first called.
 */
package com.amazon.avod.util;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

public class APKMetricsReporterConfig extends ConfigBase {
    private final ConfigurationValue<String> mDeviceTypeDescription;
    private final ConfigurationValue<Boolean> mHasDownloadedServerConfigs;

    private APKMetricsReporterConfig() {
        super("APKMetricsReporterConfig");
        // Reads "configNotSet" until the server supplies a value. isDeviceTypeConfigSet checks
        // hasConfiguration rather than comparing against this default.
        this.mDeviceTypeDescription = newStringConfigValue("deviceTypeDescription", "configNotSet", ConfigType.SERVER);
        this.mHasDownloadedServerConfigs = newBooleanConfigValue("hasDownloadedServerConfigs", false, ConfigType.INTERNAL);
    }

    public void setServerConfigsDownloaded() {
        this.mHasDownloadedServerConfigs.updateValue(true);
    }

    @Nonnull
    public String getDeviceTypeDescription() {
        return this.mDeviceTypeDescription.getValue();
    }

    boolean isDeviceTypeConfigSet() {
        return this.mDeviceTypeDescription.hasConfiguration();
    }

    boolean areServerConfigsAvailable() {
        return this.mHasDownloadedServerConfigs.getValue();
    }

    @Nonnull
    public static APKMetricsReporterConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final APKMetricsReporterConfig INSTANCE = new APKMetricsReporterConfig();

        private SingletonHolder() {
        }
    }
}
