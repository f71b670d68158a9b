package com.amazon.avod.cache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Staleness tracker for a sub-cache of another cache. The child follows the parent's staleness
 * while it is up to date with the parent, and considers itself stale with
 * {@link CacheUpdatePolicy#NeverStale} once the parent has been fetched after the child's last update.
 */
class ChildCacheStalenessTracker extends StalenessTracker {

    /**
     * Parent cache to which the child cache is associated with
     */
    private final ServiceResponseCache mParentCache;

    /**
     * The last update time of this cache.
     */
    private final long mLastUpdateMillis;

    /**
     * lastUpdateTime is compared with the parent tracker's fetch time to decide whether the child
     * is up to date.
     */
    ChildCacheStalenessTracker(@Nonnull final ServiceResponseCache parentCache, final long lastUpdateTime) {
        mParentCache = Preconditions.checkNotNull(parentCache, "parentCache");
        mLastUpdateMillis = lastUpdateTime;
    }

    @Override
    void syncWithPersistence() {
        // Only the cache tracker on the parent cache should be responsible for syncing with the underlying persistence.
        getParentTracker().syncWithPersistence();
    }

    /**
     * The child cache is considered fresh when:
     *  1) The fetch time of the parent cache is not newer than the last updated timestamp of this cache, AND
     *  2) The parent cache itself is also fresh.
     */
    @Override
    boolean isFresh() {
        // Example: a child updated at 200 is up to date with a parent fetched at 150. A parent
        // fetched at 250 makes the child stale whatever the parent's own freshness.
        return isChildUpToDateWithParent() && getParentTracker().isFresh();
    }

    @Nonnull
    @Override
    CacheUpdatePolicy getStalenessUpdatePolicy() {
        // If the parent has been fetched since this child was updated, the child is treated as NeverStale-stale.
        return isChildUpToDateWithParent() ? getParentTracker().getStalenessUpdatePolicy() : CacheUpdatePolicy.NeverStale;
    }

    @Override
    Optional<Long> getTimeSinceTTLExpiryMillis() {
        // The child has no TTL of its own.
        return Optional.absent();
    }

    @Override
    long getFetchTimeMillis() {
        return mLastUpdateMillis;
    }

    @Override
    void setFresh() {
        // The child cache staleness tracker is never set fresh itself, so this is a no-op.
    }

    private boolean isChildUpToDateWithParent() {
        // Equal times count as up to date.
        return getFetchTimeMillis() >= getParentTracker().getFetchTimeMillis();
    }

    @Nonnull
    private StalenessTracker getParentTracker() {
        // Looked up on every call, so a tracker replaced on the parent is picked up.
        return mParentCache.getStalenessTracker();
    }
}
