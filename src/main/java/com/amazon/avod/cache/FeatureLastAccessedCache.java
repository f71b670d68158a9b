package com.amazon.avod.cache;

import com.amazon.avod.identity.HouseholdInfo;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A feature's cache keyed by the household: the subclass makes the request for a household
 * ({@link #onMakeRequest}), and one {@link ServiceResponseCache} is kept in memory, the one for the
 * request last asked for. A household whose request has another name or user replaces it; its disk
 * copy stays.
 *
 * @param <Request> the request the cache is keyed by
 * @param <Response> the parsed response
 */
public abstract class FeatureLastAccessedCache<Request extends PrioritizedRequest, Response> {
    private final CacheSpec<Request, Response> mCacheSpec;
    private ServiceResponseCache<Request, Response> mLastAccessedCache;

    protected FeatureLastAccessedCache(@Nonnull final CacheSpec<Request, Response> cacheSpec) {
        mCacheSpec = Preconditions.checkNotNull(cacheSpec, "cacheSpec");
    }

    /**
     * @return the request this feature makes for the household
     */
    @Nonnull
    protected abstract Request onMakeRequest(@Nonnull HouseholdInfo householdInfo);

    /**
     * @return the response for the household, from memory, disk or network as the cache's policy says.
     * @throws DataLoadException if it is not cached and cannot be fetched
     */
    @Nonnull
    public Response get(@Nonnull final HouseholdInfo householdInfo) throws DataLoadException {
        final Request request = onMakeRequest(Preconditions.checkNotNull(householdInfo, "householdInfo"));
        return getCache(request).get(request.getRequestPriority());
    }

    /**
     * Refreshes the household's data on a background thread; the task, if given, gets the result.
     */
    public void warm(@Nonnull final HouseholdInfo householdInfo,
            @Nullable final ServiceResponseCache.WarmupTask<Response> warmupTask) {
        getCache(onMakeRequest(Preconditions.checkNotNull(householdInfo, "householdInfo"))).warm(warmupTask);
    }

    @Nonnull
    private synchronized ServiceResponseCache<Request, Response> getCache(@Nonnull final Request request) {
        if (mLastAccessedCache == null || !mLastAccessedCache.getRequest().equals(request)) {
            mLastAccessedCache = new ServiceResponseCache<>(request.getRequestName(), request, mCacheSpec);
        }
        return mLastAccessedCache;
    }
}
