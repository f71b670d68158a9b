package com.amazon.avod.cache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Tracks and determines the staleness of a CachedResponse.
 */
abstract class StalenessTracker {

    /**
     * Returns a {@link TrackerBuilderFactory} for creating instances of this class.
     * @param cacheSpec The CacheSpec to create a TrackerBuilderFactory for.
     * @param cacheName The name of the CachedResponse.
     * @param request Request object.
     * @param fetchTimeMillis Time the CachedResponse was fetched.
     * @return A builder factory for the StalenessTracker.
     */
    @Nonnull
    static TrackerBuilderFactory builder(@Nonnull final CacheSpec cacheSpec,
                                         @Nonnull final String cacheName,
                                         @Nonnull PrioritizedRequest request,
                                         long fetchTimeMillis) {
        // Each call returns a new factory. The fetch time given here is passed unchanged to
        // whichever tracker is built from it.
        return new TrackerBuilderFactory(cacheSpec, cacheName, request, fetchTimeMillis);
    }

    /**
     * @return Whether this tracker considers the response fresh as of its current state.
     */
    abstract boolean isFresh();

    /**
     * Syncs the staleness state with the underlying persistence layer.
     */
    abstract void syncWithPersistence();

    /**
     * @return Staleness update policy to be used for this CachedResponse.
     */
    @Nonnull
    abstract CacheUpdatePolicy getStalenessUpdatePolicy();

    /**
     * @return The time passed since the TTL expiry, in milliseconds, or `Optional.absent` if no such expiry
     * has occurred.
     */
    abstract Optional<Long> getTimeSinceTTLExpiryMillis();

    /**
     * Set this tracker as fresh.
     */
    abstract void setFresh();

    /**
     * This is the fetch time handed to the builder. Parent and child trackers receive the same
     * value.
     */
    abstract long getFetchTimeMillis();

    /**
     * Factory to create a StalenessTracker
     */
    static class TrackerBuilderFactory {
        private final CacheSpec mCacheSpec;
        private final String mCacheName;
        private final PrioritizedRequest mRequest;
        private final long mFetchTimeMillis;

        /**
         * A null spec, name or request fails here with NullPointerException. The fetch time is not
         * checked, so zero or negative values pass through.
         */
        TrackerBuilderFactory(@Nonnull final CacheSpec cacheSpec,
                              @Nonnull final String cacheName,
                              @Nonnull final PrioritizedRequest request,
                              final long fetchTimeMillis) {
            mCacheSpec = Preconditions.checkNotNull(cacheSpec, "cacheSpec");
            mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
            mRequest = Preconditions.checkNotNull(request, "request");
            mFetchTimeMillis = fetchTimeMillis;

        }

        /**
         * Creates a {@link CacheStalenessTracker} with the provided policy.
         * @param stalenessPolicy
         */
        @Nonnull
        public StalenessTracker createParentTracker(@Nonnull final CacheStalenessPolicy stalenessPolicy) {
            // The persistence is taken from the CacheComponent singleton when each tracker is
            // created, not when the factory is built.
            return new CacheStalenessTracker(CacheComponent.getInstance().getPersistence(),
                    mCacheSpec,
                    mCacheName,
                    mRequest,
                    stalenessPolicy,
                    mFetchTimeMillis);
        }

        /**
         * Creates a {@link ChildCacheStalenessTracker} derived from the provided parent cache.
         * @param parent
         */
        @Nonnull
        public StalenessTracker createChildTracker(@Nonnull final ServiceResponseCache parent) {
            // A child tracker receives only the parent and the fetch time. The spec, name and
            // request held here are not used.
            return new ChildCacheStalenessTracker(parent, mFetchTimeMillis);
        }
    }

    /**
     * Builds a tracker from a request and its response, using the given builder factory to
     * construct it.
     */
    interface Factory<Request extends PrioritizedRequest, Response> {
        @Nonnull
        StalenessTracker create(@Nonnull TrackerBuilderFactory trackerBuilderFactory, @Nonnull final Request request, @Nonnull final Response response);
    }
}
