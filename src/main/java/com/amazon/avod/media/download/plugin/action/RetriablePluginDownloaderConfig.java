/*
 * Shared settings of the plugin downloader's retries, held as five configuration values with these
 * keys and defaults. There are 3 attempts in all, with exponential backoff on. Waits are bounded
 * by a 500 ms minimum and a 10 s maximum, and grow by a factor of 2.0. Each getter returns the
 * current value of its ConfigurationValue rather than a copy taken at construction. Callers reach
 * the values through getInstance.
 */
package com.amazon.avod.media.download.plugin.action;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Settings of {@link RetriablePluginDownloader}: how many attempts a plugin download gets and how
 * long it waits between them.
 */
public class RetriablePluginDownloaderConfig extends MediaConfigBase {
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static final RetriablePluginDownloaderConfig INSTANCE = new RetriablePluginDownloaderConfig();

    private final ConfigurationValue<Integer> mNumRetries;
    private final ConfigurationValue<Boolean> mIsExponentialBackoffEnabled;
    private final TimeConfigurationValue mMinBackOff;
    private final TimeConfigurationValue mMaxBackOff;
    private final ConfigurationValue<Float> mBackOffGrowthFactor;

    RetriablePluginDownloaderConfig() {
        // The default of 3 counts every attempt, the first included.
        mNumRetries = newIntConfigValue("pluginDownloader_numRetries", 3);
        mIsExponentialBackoffEnabled = newBooleanConfigValue("pluginDownloader_isExponentialBackoffEnabled", true);
        // Both backoff bounds are stored in milliseconds, so the 10 s maximum default is kept as
        // 10000.
        mMinBackOff = newTimeConfigurationValue("pluginDownloader_minBackOffMillis",
                TimeSpan.fromMilliseconds(500), TimeUnit.MILLISECONDS);
        mMaxBackOff = newTimeConfigurationValue("pluginDownloader_maxBackOffMillis",
                TimeSpan.fromSeconds(10), TimeUnit.MILLISECONDS);
        // Only the growth factor is declared ConfigType.SERVER; the other four values use the
        // helpers' default type.
        mBackOffGrowthFactor = newFloatConfigValue("pluginDownloader_backOffGrowthFactor", 2.0f, ConfigType.SERVER);
    }

    @Nonnull
    public static RetriablePluginDownloaderConfig getInstance() {
        return INSTANCE;
    }

    /**
     * @return the number of attempts a download gets in all
     */
    public int getNumRetries() {
        // The stored Integer is unboxed to int here.
        return mNumRetries.getValue();
    }

    public boolean isExponentialBackoffEnabled() {
        return mIsExponentialBackoffEnabled.getValue();
    }

    @Nonnull
    public TimeSpan getMinBackOffMillis() {
        // Despite the getter's name, it returns a TimeSpan, so callers choose the unit when
        // reading it.
        return mMinBackOff.getValue();
    }

    @Nonnull
    public TimeSpan getMaxBackOffMillis() {
        // Like the minimum, this returns a TimeSpan whose default is 10 seconds.
        return mMaxBackOff.getValue();
    }

    public float getBackOffGrowthFactor() {
        return mBackOffGrowthFactor.getValue();
    }
}
