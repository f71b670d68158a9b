package com.amazon.avod.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A convenience class for caching multiple paged responses. The same CacheSpec is used for every page.
 */
public class PaginationCache<Request extends PrioritizedRequest, Response> {

    /**
     * Keys follow PrioritizedRequest.equals, so requests that differ only in priority share one
     * cache. That cache keeps the request it was first created with.
     */
    private final Map<PrioritizedRequest, ServiceResponseCache<Request, Response>> mCaches  = Maps.newHashMap();
    private final CacheSpec<Request, Response> mChildCacheSpec;

    /**
     * The NetworkRetriever and DiskRetriever passed in will be used by all the caches. @param diskRetriever may be
     * null if no cache-to-disk is needed. The log text and policy of the given cache are inherited.
     */
    public PaginationCache(@Nonnull final ServiceResponseCache<?, ?> parentCache,
                           @Nonnull final NetworkRetriever<Request, Response> networkRetriever,
                           @Nullable final DiskRetriever<Response> diskRetriever) {

        mChildCacheSpec = CacheSpec.<Request, Response>builder()
                .withNetworkRetriever(networkRetriever)
                .withDiskRetriever(diskRetriever)
                .withLogText(parentCache.getCacheLogText())
                .inheritPolicyFrom(parentCache)
                .build();
    }

    /** Makes a blocking network call if request is not already cached. */
    @Nonnull
    public synchronized Response get(@Nonnull final Request request,
                                     @Nullable final ServiceResponseCache.RefreshCallback<Response> refreshCallback) throws DataLoadException {
        // Creation and lookup happen under the same lock, so each distinct request gets exactly
        // one child cache.
        if (!mCaches.containsKey(request)) {
            final ServiceResponseCache<Request, Response> newCache = new ServiceResponseCache<Request, Response>(request.getRequestName(),
                    request, mChildCacheSpec);
            mCaches.put(request, newCache);
        }

        final ServiceResponseCache<Request, Response> associatedCache = mCaches.get(request);

        Preconditions.checkState(associatedCache != null, "pagination cache is null");
        // The load runs while the lock is held, so concurrent calls for any page wait on each
        // other.
        return associatedCache.get(refreshCallback);
    }

    public synchronized void clear() {
        // The next get for any page builds a fresh cache.
        mCaches.clear();
    }
}
