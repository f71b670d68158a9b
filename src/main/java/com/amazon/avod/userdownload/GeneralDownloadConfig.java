package com.amazon.avod.userdownload;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

/**
 * Config for downloads in general.
 */
public class GeneralDownloadConfig extends ConfigBase {
    private final ConfigurationValue<Boolean> mIsSingleFileDownloadEnabled;

    public static GeneralDownloadConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    GeneralDownloadConfig() {
        super("aiv.generalDownloadConfig");

        mIsSingleFileDownloadEnabled = newBooleanConfigValue(
                "isSingleFileDownloadEnabled", false, ConfigType.SERVER);
    }

    /**
     * @return true if new downloads are stored as a single file rather than as fragments.
     */
    public boolean isSingleFileDownloadEnabled() {
        return mIsSingleFileDownloadEnabled.getValue();
    }

    private static class SingletonHolder {
        private static final GeneralDownloadConfig INSTANCE = new GeneralDownloadConfig();
    }
}
