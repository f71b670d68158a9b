package com.amazon.avod.media.contentcache.internal.retry;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

import javax.annotation.Nonnull;

/**
 * Retries a record while it has made fewer attempts than the configured number of tries (the live
 * number for live records).
 */
public class AttemptBasedRetryPolicy implements RetryPolicy {
    private final CacheConfig mConfig;

    public AttemptBasedRetryPolicy(@Nonnull final CacheConfig config) {
        mConfig = config;
    }

    @Override
    public boolean canRetry(final WritableCacheRecord record) {
        final int maxTries = record.getSessionType() == ContentSessionType.LIVE_CACHE
                ? mConfig.getLiveMaxNumberOfTries() : mConfig.getMaxNumberOfTries();
        return record.getNumberOfAttempts() < maxTries;
    }
}
