package com.amazon.avod.clickstream.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Clickstream settings: whether events are reported (at all, and while offline), when queued
 * events are flushed, and the limits of a clickstream batch.
 */
public class ClickstreamConfig extends ServerConfigBase {
    private final ConfigurationValue<Boolean> mIsEnabled =
            newBooleanConfigValue("clickstream_isEnabled", true);
    private final ConfigurationValue<Boolean> mIsEnabledOffline =
            newBooleanConfigValue("clickstream_isEnabledOffline", true);
    private final ConfigurationValue<Boolean> mShouldFlushOnInactive =
            newBooleanConfigValue("clickstream_shouldFlushOnInactive", true);
    private final ConfigurationValue<Integer> mMaxBatchSize =
            newIntConfigValue("clickstream_maxBatchSize", 50);
    private final ConfigurationValue<Float> mMaxBatchDataSizeKb =
            newFloatConfigValue("clickstream_maxBatchDataSizeKb", 100F);
    private final ConfigurationValue<Long> mMaxBatchAgeMillis =
            newLongConfigValue("clickstream_maxBatchAgeMillis", TimeUnit.MINUTES.toMillis(5));
    private final ConfigurationValue<Long> mEventExpiryAgeMillis =
            newLongConfigValue("clickstream_eventExpiryAgeMillis", TimeUnit.DAYS.toMillis(3));
    private final ConfigurationValue<Integer> mMaxRetries =
            newIntConfigValue("clickstream_maxRetries", 3);
    private final ConfigurationValue<Long> mBackButtonMaxAgeMillis =
            newLongConfigValue("clickstream_backButtonMaxAgeMillis", TimeUnit.SECONDS.toMillis(10));

    private static final class SingletonHolder {
        private static final ClickstreamConfig INSTANCE = new ClickstreamConfig();
    }

    @Nonnull
    public static ClickstreamConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClickstreamConfig() { }

    public boolean isEnabled() {
        return mIsEnabled.getValue();
    }

    /**
     * @return whether events are queued while the device has no data connection.
     */
    public boolean isEnabledOffline() {
        return mIsEnabledOffline.getValue();
    }

    /**
     * @return whether queued events are flushed when the app leaves the foreground.
     */
    public boolean shouldFlushOnInactive() {
        return mShouldFlushOnInactive.getValue();
    }

    public int getMaxBatchSize() {
        return mMaxBatchSize.getValue();
    }

    public float getMaxBatchDataSizeKb() {
        return mMaxBatchDataSizeKb.getValue();
    }

    public long getMaxBatchAgeMillis() {
        return mMaxBatchAgeMillis.getValue();
    }

    public long getEventExpiryAgeMillis() {
        return mEventExpiryAgeMillis.getValue();
    }

    public int getMaxRetries() {
        return mMaxRetries.getValue();
    }

    /**
     * @return how long a ref marker handed to the previous screen on back stays usable.
     */
    public long getBackButtonMaxAgeMillis() {
        return mBackButtonMaxAgeMillis.getValue();
    }
}
