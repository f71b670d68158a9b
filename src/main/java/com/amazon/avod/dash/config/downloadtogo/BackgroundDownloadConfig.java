/*
 * Provides one shared download config for background downloads. It keeps every
 * WebLabDownloadConfig value except the concurrent request limit, which it reads from its own
 * configuration key with a default of 5.
 */
package com.amazon.avod.dash.config.downloadtogo;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.dash.config.weblab.WebLabDownloadConfig;

/**
 * Heuristics config to be used during Background Download only.
 */
public class BackgroundDownloadConfig extends WebLabDownloadConfig implements DownloadConfig {

    private final ConfigurationValue<Integer> mMaxConcurrentRequests = newIntConfigValue("playback_dashBackgroundDownloadMaxConcurrentRequests", 5);

    public static final BackgroundDownloadConfig getInstanceForBackgroundDownload() {
        return SingletonHolder.INSTANCE;
    }

    private BackgroundDownloadConfig() {
    }


    @Override
    public int getMaxConcurrentRequests() {
        return mMaxConcurrentRequests.getValue();
    }

    /**
     * Class initialization of this holder creates the instance once, on the first call to
     * getInstanceForBackgroundDownload.
     */
    private static class SingletonHolder {
        private static BackgroundDownloadConfig INSTANCE = new BackgroundDownloadConfig();
    }
}
