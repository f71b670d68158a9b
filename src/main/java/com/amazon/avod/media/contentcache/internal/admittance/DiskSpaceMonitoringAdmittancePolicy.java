package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An AdmittancePolicy that approves content based on the amount of space used in the cache and on disk.
 */
public class DiskSpaceMonitoringAdmittancePolicy implements AdmittancePolicy {
    private final CacheConfig mConfig;
    private final CachedContentPersistence mPersistence;
    private final FileSystem mFileSystem;
    @Nonnull
    private final ClientCacheConfig mClientCacheConfig;

    /**
     * @param config A config object for accessing configuration options.
     * @param persistence A Persistence that can access the cached content files.
     * @param fileSystem A FileSystem that may be queried for filesystem information.
     * @param clientCacheConfig The {@link ClientCacheConfig} to be utilized to obtain client overrides.
     */
    public DiskSpaceMonitoringAdmittancePolicy(@Nonnull final CacheConfig config,
                                               @Nonnull final CachedContentPersistence persistence,
                                               @Nonnull final FileSystem fileSystem,
                                               @Nonnull final ClientCacheConfig clientCacheConfig) {
        this.mConfig = config;
        this.mPersistence = persistence;
        this.mFileSystem = fileSystem;
        this.mClientCacheConfig = Preconditions.checkNotNull(clientCacheConfig, "ClientCacheConfig");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        final long totalCacheFilesizeKb = mPersistence.getTotalCacheFilesizeKb();
        final long maxSizeKb;

        // A client override applies only when it is positive. Zero or a negative value falls back
        // to the shared CacheConfig limit.
        if (mClientCacheConfig.getMaxCacheSizeInKb() > 0) {
            maxSizeKb = mClientCacheConfig.getMaxCacheSizeInKb();
        } else {
            maxSizeKb = mConfig.getMaxCacheSizeInKb();
        }

        // The check is strict, so a cache exactly at the limit is still admitted: 500000/500000 KB
        // passes and 500001 is denied. The size of the incoming record is not counted, so one
        // admission can take the cache past the limit.
        if (totalCacheFilesizeKb > maxSizeKb) {
            DLog.logf("Cannot admit; cache is at %s/%s KB", totalCacheFilesizeKb, maxSizeKb);
            return AdmittancePolicyResult.DENIED_CACHE_FULL;
        }

        // Check if the disk has enough free space
        final long freeSpaceInBytes = mFileSystem.getRemainingDiskSpaceInBytes();
        final long minimalFreeSpace = mConfig.getMinimalFreeSpaceInBytes();

        // The cache limit is checked before the disk, so a full cache reports DENIED_CACHE_FULL
        // even when the disk is also low. Free space equal to the minimum is allowed.
        if (minimalFreeSpace > freeSpaceInBytes) {
            DLog.logf("Cannot admit; disk free space is at %s/%s bytes", freeSpaceInBytes, minimalFreeSpace);
            return AdmittancePolicyResult.DENIED_DISK_FULL;
        }

        return AdmittancePolicyResult.ALLOWED;
    }
}
