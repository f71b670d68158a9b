package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Spreads background (deferrable) cache requests over time so that devices do not all hit the
 * servers at once: after a number of background downloads the cache waits a random delay of up to
 * the configured maximum. The next allowed time and the running count are kept in memory.
 */
public class JitterCacheConfig extends MediaConfigBase {
    public static final JitterCacheConfig INSTANCE = new JitterCacheConfig();

    private final TimeConfigurationValue mMaxDelayDurationForBackgroundCacheRequests = newTimeConfigurationValue(
            "cache_maxDelayForBackgroundCacheRequestsMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);
    private final ConfigurationValue<Integer> mMaxBackgroundCacheRequestsBeforeDeferral = newIntConfigValue(
            "cache_maxBackgroundCacheRequestsBeforeDeferral", 10);

    private volatile TimeSpan mNextScheduledExecution = TimeSpan.ZERO;
    private volatile int mBackgroundCacheRequestCount = 0;

    private JitterCacheConfig() {
        // singleton
    }

    @Nonnull
    public TimeSpan getMaxDelayDurationForBackgroundCacheRequestsInMinutes() {
        return mMaxDelayDurationForBackgroundCacheRequests.getValue();
    }

    public int getMaxBackgroundCacheRequestsBeforeDeferral() {
        return mMaxBackgroundCacheRequestsBeforeDeferral.getValue();
    }

    /**
     * @return the time before which background requests are deferred.
     */
    @Nonnull
    public TimeSpan getNextScheduledExecution() {
        return mNextScheduledExecution;
    }

    public void setNextScheduledExecution(@Nonnull final TimeSpan nextScheduledExecution) {
        mNextScheduledExecution = nextScheduledExecution;
    }

    /**
     * @return the number of background requests admitted since the last deferral.
     */
    public int getBackgroundCacheRequestCount() {
        return mBackgroundCacheRequestCount;
    }

    public void setBackgroundCacheRequestCount(final int backgroundCacheRequestCount) {
        mBackgroundCacheRequestCount = backgroundCacheRequestCount;
    }
}
