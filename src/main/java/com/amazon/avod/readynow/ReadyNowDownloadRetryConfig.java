package com.amazon.avod.readynow;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Retry limits for ReadyNow downloads, and the counts they are checked against: one shared count of
 * retries of errored ReadyNow downloads, and per title the number of ReadyNow licenses released so
 * that the title could download.
 */
public class ReadyNowDownloadRetryConfig extends ServerConfigBase {
    private final ConfigurationValue<Integer> mRetryLimit =
            newIntConfigValue("readyNow_downloadRetryLimit", 3);
    private final ConfigurationValue<Integer> mDeletionLimit =
            newIntConfigValue("readyNow_licenseDeletionLimitPerTitle", 3);

    private final AtomicInteger mRetryAttempt = new AtomicInteger(0);
    private final Map<String, Integer> mNumDeletions = new ConcurrentHashMap<>();

    public int getRetryLimit() {
        return mRetryLimit.getValue();
    }

    public int getRetryAttempt() {
        return mRetryAttempt.get();
    }

    public void incrementRetryAttempt() {
        mRetryAttempt.incrementAndGet();
    }

    public void resetRetryAttempt() {
        mRetryAttempt.set(0);
    }

    public boolean hasDeletedForRetry(@Nonnull final String asin) {
        return mNumDeletions.containsKey(asin);
    }

    public boolean belowDeletionLimit(@Nonnull final String asin) {
        final Integer deletions = mNumDeletions.get(asin);
        return (deletions == null ? 0 : deletions) < mDeletionLimit.getValue();
    }

    public void incrementNumDeletions(@Nonnull final String asin) {
        mNumDeletions.merge(asin, 1, Integer::sum);
    }

    public void resetNumDeletions(@Nonnull final String asin) {
        mNumDeletions.remove(asin);
    }
}
