/*
 * Compares the stored count of completed records with the configured maximum on every check; the
 * record being asked about plays no part.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Denies a record while the cache already holds the configured number of completed records.
 */
public class RecordCountingAdmittancePolicy implements AdmittancePolicy {
    private final CacheConfig mConfig;
    private final CachedContentPersistence mPersistence;

    /**
     * Neither argument is null-checked; a null fails only at the first canAdmit call.
     */
    public RecordCountingAdmittancePolicy(@Nonnull final CacheConfig config,
                                          @Nonnull final CachedContentPersistence persistence) {
        mConfig = config;
        mPersistence = persistence;
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        // Only COMPLETED records count, so queued or in-progress downloads do not fill the limit.
        // With a maximum of 5, a count of 4 admits and a count of 5 denies.
        final int completed = mPersistence.getNumRecordsByState(Downloadable.DownloadableState.COMPLETED);
        final int max = mConfig.getMaxNumberOfCacheRecords();
        if (completed >= max) {
            DLog.logf("Cannot admit; cache holds %s/%s records", completed, max);
            return AdmittancePolicyResult.DENIED_CACHE_FULL;
        }
        return AdmittancePolicyResult.ALLOWED;
    }
}
