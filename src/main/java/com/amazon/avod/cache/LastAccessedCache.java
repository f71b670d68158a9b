package com.amazon.avod.cache;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps one {@link ServiceResponseCache} in memory: the one for the request last asked for. A request
 * for another name or user replaces it (its disk copy stays); requests differing only in priority
 * share it.
 *
 * @param <Request> the request the cache is keyed by
 * @param <Response> the parsed response
 */
public class LastAccessedCache<Request extends PrioritizedRequest, Response> {
    private final CacheSpec<Request, Response> mCacheSpec;
    private ServiceResponseCache<Request, Response> mLastAccessedCache;

    public LastAccessedCache(@Nonnull final CacheSpec<Request, Response> cacheSpec) {
        mCacheSpec = Preconditions.checkNotNull(cacheSpec, "cacheSpec");
    }

    /**
     * @return the response for the request, from memory, disk or network as the cache's policy says.
     * @throws DataLoadException if it is not cached and cannot be fetched
     */
    @Nonnull
    public Response get(@Nonnull final Request request) throws DataLoadException {
        return getCache(request).get(request.getRequestPriority());
    }

    @Nonnull
    private synchronized ServiceResponseCache<Request, Response> getCache(@Nonnull final Request request) {
        Preconditions.checkNotNull(request, "request");
        if (mLastAccessedCache == null || !mLastAccessedCache.getRequest().equals(request)) {
            mLastAccessedCache = new ServiceResponseCache<>(request.getRequestName(), request, mCacheSpec);
        }
        return mLastAccessedCache;
    }
}
