package com.amazon.avod.cache;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.RequestPriorityComparator;
import com.amazon.avod.metrics.pmet.PageCacheMetrics;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.CacheExtras;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.PageMarker;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>This class implements a thread-safe, multi-layer (memory, disk, network) cache for caching web service
 * responses. {@link PrioritizedRequest}s are used for fetching data from the network if needed.</p>
 *
 * <p>Depending on the {@link CacheUpdatePolicy} of a stale entry, the cache may return stale data immediately
 * while refreshing in the background, fall back to stale data if the refresh fails, or wait for fresh data.
 * While a fetch is pending, further requests reuse the pending fetch unless the update policy changes.</p>
 *
 * <p>See {@link CacheSpec} for the available configuration options.</p>
 *
 * @param <Request> the type of the request object used to fetch data
 * @param <Response> the type of the response object that this cache creates
 */
public class ServiceResponseCache<Request extends PrioritizedRequest, Response> {

    /** A listener for cache state changes. */
    public interface RefreshCallback<Response> {
        /** This is called when the value of this cache has been refreshed. */
        void onRefresh(@Nonnull Response response);
    }

    /** A special token that specifies that no refresh callback should be set. */
    private final RefreshCallback<Response> NO_REFRESH_CALLBACK = null;

    /**
     * A task run by the background warm-up thread once the cache fetch has completed successfully.
     *
     * @param <Response> The result of the background fetch
     */
    public interface WarmupTask<Response> {
        /**
         * The {@code onWarmup} callback that should be run once the cache fetch
         * has completed successfully. */
        void onWarmup(@Nonnull Response value);
    }

    /**
     * This exception is thrown when the cache is unable to update its data because the device is offline.
     */
    public static class OfflineException extends DataLoadException {
        /** @param message The exception error log message */
        public OfflineException(final String message) {
            super(message);
        }
    }

    /**
     * An exception that is thrown when a caller provided an unknown {@link CacheUpdatePolicy}.
     *
     */
    public static class UnknownCacheUpdatePolicyException extends DataLoadException {
        /** @param message The exception error log message */
        public UnknownCacheUpdatePolicyException(final String message) {
            super(message);
        }
    }

    /** This lock is used to serialize access to the cache data, not the cache itself. */
    protected final Object mCacheLock = new Object();
    /** This flag is used to serialize fetches for StaleWhileRefresh CacheUpdatePolicy */
    private final AtomicBoolean mIsFetchInProgress = new AtomicBoolean(false);
    /** Used for storing callbacks for notifying about StaleWhileRefresh updates */
    private final Set<RefreshCallback<Response>> mRefreshCallbacks = Sets.newConcurrentHashSet();
    /** Tracks the freshness of the cache. */
    protected Optional<StalenessTracker> mStalenessTracker = Optional.absent();
    /** The in-memory cached API response object. Before this is set, it has a value of {@link Optional#absent()}. */
    private Optional<Response> mMemoryCachedResponse = Optional.absent();
    /** The update policy of the pending fetch if present */
    private Optional<CacheUpdatePolicy> mPendingCacheUpdatePolicy = Optional.absent();
    /** A future that is present while a fetch is in progress */
    private Optional<Future<Response>> mPendingCacheFetchFuture = Optional.absent();

    private final String mCacheName;
    private final String mCacheFileName;
    /** The request object used to fetch data from the network. */
    private         Request mRequest;
    private final CacheSpec<Request, Response> mCacheSpec;
    private final NetworkRetriever<Request, Response> mNetworkRetriever;
    private final StalenessTracker.Factory<Request, Response> mStalenessTrackerFactory;
    private final Optional<DiskRetriever<Response>> mDiskRetriever;
    private final Optional<PageMarker> mPageCacheMarker;
    private final String mCacheLogText;
    private final CacheExpiryTriggerer mCacheRefreshTriggerer;
    private final DiskCacheProvider mDiskCacheProvider;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final ExecutorService mExecutor;
    private final Optional<CallbackParser.Callback<Response>> mParseCallback;

    /**
     * @param cacheName the name of the cache. This string is used to build the cache file name.
     * @param request the request sent to the network retriever
     * @param cacheSpec the parameters of the cache
     */
    ServiceResponseCache(
            @Nonnull final String cacheName,
            @Nonnull final Request request,
            @Nonnull final CacheSpec<Request, Response> cacheSpec,
            @Nonnull final CacheExpiryTriggerer refreshTriggerer,
            @Nonnull final DiskCacheHierarchy diskCacheHierarchy,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final ExecutorService executor) {
        mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
        mCacheFileName = makeCacheFileName(cacheName);
        mRequest = Preconditions.checkNotNull(request, "request");
        mCacheSpec = Preconditions.checkNotNull(cacheSpec, "cacheSpec");
        mNetworkRetriever = cacheSpec.getNetworkRetriever();
        mStalenessTrackerFactory = cacheSpec.getStalenessTrackerFactory();
        mDiskRetriever = Optional.fromNullable(cacheSpec.getDiskRetriever());
        mPageCacheMarker = Optional.fromNullable(cacheSpec.getPageCacheMarker());
        mCacheLogText = cacheSpec.getLogText();
        mCacheRefreshTriggerer = Preconditions.checkNotNull(refreshTriggerer, "cacheRefreshTriggerer");
        // Only stores its arguments; the disk cache is resolved on first use.
        mDiskCacheProvider = new DiskCacheProvider(diskCacheHierarchy, mCacheSpec.getDiskSpec(), mRequest);
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        // Must follow the assignment of mDiskRetriever, because isDiskCacheAvailable reads that
        // field and would otherwise dereference it while still unassigned.
        mParseCallback = getDiskParseCallbackIfAvailable();
    }

    /**
     * Creates a cache using the shared cache components and a single-threaded executor.
     * The request is recreated with a different {@link RequestPriority} when a fetch is made with another priority.
     *
     * @param cacheName the name of the cache. This string is used to build the cache file name.
     * @param request the initial request
     * @param cacheSpec the parameters of the cache
     */
    public ServiceResponseCache(
            @Nonnull final String cacheName,
            @Nonnull final Request request,
            @Nonnull final CacheSpec<Request, Response> cacheSpec) {
        // A single-thread executor whose core thread may expire. Fetch and disk-write jobs of this
        // cache therefore run one at a time, in submission order.
        this(
                cacheName,
                request,
                cacheSpec,
                CacheComponent.getInstance().getRefreshTriggerer(),
                CacheComponent.getInstance().getDiskCacheHierarchy(),
                NetworkConnectionManager.getInstance(),
                ExecutorBuilder.newBuilder("ServerDrivenCache", cacheSpec.getLogText())
                        .allowCoreThreadExpiry()
                        .withFixedThreadPoolSize(1)
                        .build()
        );
    }

    /**
     * Refresh the cache's data on a background thread.
     *
     * @param warmupTask If a callback is provided, it will be invoked with the result of the fetch.
     */
    public void warm(@Nullable final WarmupTask<Response> warmupTask) {
        // Each call starts a new thread, which fetches at BACKGROUND priority without a refresh
        // callback. Failures are only logged, and the warm-up task is then not called.
        Thread thread = new ProfiledThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Response result = fetch(RequestPriority.BACKGROUND, NO_REFRESH_CALLBACK);
                    if (warmupTask != null) {
                        warmupTask.onWarmup(result);
                    }
                } catch (final DataLoadException e) {
                    DLog.exceptionf(e, "unable to warm cache (%s)", mCacheLogText);
                }
            }
        }, String.format("%s:%s", mCacheName, "Warm"));
        thread.start();
    }

    /**
     * @see #warm(com.amazon.avod.cache.ServiceResponseCache.WarmupTask)
     */
    public void warm() {
        warm(null);
    }

    /**
     * Get the request object that was used to generate this cache's request.
     * @return the request
     */
    @Nonnull
    public Request getRequest() {
        // May differ from the request passed in, since a fetch at another priority replaces it
        // with a recreated request.
        return mRequest;
    }

    /**
     * Gets the cached value of this cache, without updating state via callback for StaleWhileRefresh
     *
     * @see #get(RequestPriority, com.amazon.avod.cache.ServiceResponseCache.RefreshCallback) 
     */
    @Nonnull
    public Response get() throws DataLoadException {
        return get(RequestPriority.CRITICAL);
    }

    /**
     * Gets the cached value of this cache, updating state from the given callback for StaleWhileRefresh
     *
     * @see #get(RequestPriority, com.amazon.avod.cache.ServiceResponseCache.RefreshCallback)
     */
    @Nonnull
    public Response get(@Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        return get(RequestPriority.CRITICAL, refreshCallback);
    }

    /**
     * Gets the cached value of this cache
     *
     * @see #get(RequestPriority, com.amazon.avod.cache.ServiceResponseCache.RefreshCallback)
     */
    @Nonnull
    public Response get(@Nonnull final RequestPriority priority) throws DataLoadException {
        return fetch(priority, NO_REFRESH_CALLBACK);
    }

    /**
     * @param priority the priority to use if we fetch data off of the network
     * @param refreshCallback A listener that receives notifications if this cache's data has been refreshed. Note: the
     *  refresh callback is only used when the update policy is set to {@link CacheUpdatePolicy#StaleWhileRefresh}.
     *
     * @throws DataLoadException if we don't have the data cached, and are unable to fetch it
     * @return the data
     */
    @Nonnull
    public Response get(@Nonnull final RequestPriority priority,
            @Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        return fetch(priority, refreshCallback);
    }

    /**
     * Gets the cached value of this cache if it's in memory and either fresh or allowed to be served stale.
     */
    @Nonnull
    public Optional<Response> getFromMemoryCache() {
        // Reads without mCacheLock and never touches disk or creates a tracker. Returns absent
        // until a get or isFresh call has built the tracker, and also when the value is stale
        // under NeverStale.
        final Response memoryResponse = mMemoryCachedResponse.orNull();
        final boolean isCacheWarmed = (memoryResponse != null) && mStalenessTracker.isPresent();
        final boolean isCacheFresh = isCacheWarmed && mStalenessTracker.get().isFresh();

        if (isCacheWarmed && (isCacheFresh
                || mStalenessTracker.get().getStalenessUpdatePolicy() != CacheUpdatePolicy.NeverStale)) {
            DLog.devf("%s Memory cache hit", mCacheLogText);
            return Optional.of(memoryResponse);
        }

        return Optional.absent();
    }

    /**
     * Returns the fetch time of the cached value as a tag for this cache.
     *
     * @throws IllegalStateException if called on an empty cache
     */
    @Nonnull
    public String getTag() throws IllegalStateException {
        synchronized (mCacheLock) {
            if (!mStalenessTracker.isPresent()) {
                // The tracker is created by the first freshness check that finds a response, so
                // this throws only before one has succeeded.
                throw new IllegalStateException("StalenessTracker is not set. Cache must be empty. Make sure the cache is non-empty by calling .get() prior to calling .getTag().");
            }

            return String.valueOf(mStalenessTracker.get().getFetchTimeMillis());
        }
    }

    @Nullable
    StalenessTracker getStalenessTracker() {
        return mStalenessTracker.orNull();
    }

    @Nonnull
    public String getCacheName() {
        return mCacheName;
    }

    @Nonnull
    public String getCacheLogText() {
        return mCacheLogText;
    }

    /** @return true if the value in the cache memory or disk is fresh, false otherwise. */
    public boolean isFresh() {
        // Runs without mCacheLock and may read from disk and create the tracker as a side effect.
        return isFresh(getFromCacheIfPossible());
    }

    /** Returns a {@link PersistToDiskOnParse} callback, or absent if no disk cache is configured. */
    private Optional<CallbackParser.Callback<Response>> getDiskParseCallbackIfAvailable() {
        if (isDiskCacheAvailable()) {
            return Optional.<CallbackParser.Callback<Response>>of(new PersistToDiskOnParse());
        } else {
            return Optional.absent();
        }
    }

    /** Returns true if we have a disk cache available, and false if we lack a disk cache. */
    private boolean isDiskCacheAvailable() {
        return mDiskRetriever.isPresent();
    }

    /**
     * Get a future that will return a response. This method is not thread-safe, and must not be called without
     * synchronizing on mCacheLock.
     *
     * @param priority the priority of the request.
     */
    @Nonnull
    private Future<Response> getFutureResponse(
            @Nonnull final RequestPriority priority,
            @Nullable final RefreshCallback<Response> refreshCallback) throws UnknownCacheUpdatePolicyException {

        final Response cachedResponse = getFromCacheIfPossible();
        if (isFresh(cachedResponse)) {
            reportFetchFromCacheFresh(priority);
            return Futures.immediateFuture(cachedResponse);
        } else {
            final boolean responseExistsInCache = (cachedResponse != null);
            // With nothing cached there is no tracker to ask, so the caller must wait for the
            // network (NeverStale). When a response exists, isFresh above has already created the
            // tracker, so get() on it cannot fail.
            final CacheUpdatePolicy cachePolicy = (!responseExistsInCache) ?
                    CacheUpdatePolicy.NeverStale : mStalenessTracker.get().getStalenessUpdatePolicy();
            // The pending fetch is reused only if one exists and combining its policy with the
            // current one gives back the pending policy. Otherwise a new fetch is started and
            // becomes the pending one.
            final boolean isNewCachePolicySetOrPolicyUpgraded =
                    !mPendingCacheFetchFuture.isPresent() ||
                    !mPendingCacheUpdatePolicy.isPresent() ||
                    CacheUpdatePolicy.determineCachePolicyToUse(
                            mPendingCacheUpdatePolicy.get(),
                            cachePolicy) != mPendingCacheUpdatePolicy.get();
            if (isNewCachePolicySetOrPolicyUpgraded) {
                mPendingCacheFetchFuture = Optional.of(getFutureResponseWhenStale(priority, cachedResponse, cachePolicy));
                mPendingCacheUpdatePolicy = Optional.of(cachePolicy);
            }

            // Add stale callback if provided
            if (mPendingCacheUpdatePolicy.get() == CacheUpdatePolicy.StaleWhileRefresh &&
                    refreshCallback != null) {
                mRefreshCallbacks.add(refreshCallback);
            }

            DLog.devf("%s Cache Update with policy %s", mCacheLogText, cachePolicy);
            return mPendingCacheFetchFuture.get();
        }
    }

    /**
     * Get a future that will return a response. This method is not thread-safe, and must not be called without
     * synchronizing on mCacheLock.
     *
     * @param priority the priority of the request.
     * @param cachedResponse the cached response.
     * @param cachePolicy the cache policy.
     */
    @Nonnull
    private Future<Response> getFutureResponseWhenStale(
            @Nonnull final RequestPriority priority,
            @Nullable final Response cachedResponse,
            @Nonnull final CacheUpdatePolicy cachePolicy) throws UnknownCacheUpdatePolicyException {

        // The recreated request replaces mRequest for all later fetches and for getRequest(). A
        // task already built keeps the request it was given.
        if (mRequest.getRequestPriority() != priority) {
            // Update the request priority if it has changed
            mRequest = (Request) mRequest.recreateWithPriority(priority);
        }

        final FetchAndPersistTask fetchAndPersistTask = new FetchAndPersistTask(mRequest);
        // The FetchAndPersistTask is created for every policy, but under StaleWhileRefresh it is
        // submitted only if the flag is not already set. The flag is cleared in
        // FetchAndPersistTask's finally block.
        if (cachePolicy == CacheUpdatePolicy.StaleWhileRefresh) {
            // Submit a new fetch task if there is none. Only one concurrent update task per cache is allowed.
            if (mIsFetchInProgress.compareAndSet(false, true)) {
                // Wrap the fetchAndPersistTask with a staleWhileRefreshFetchAndPersistTask
                // to support notifying apps about StaleWhileRefresh updates
                mExecutor.submit(new StaleWhileRefreshFetchAndPersistTask(fetchAndPersistTask));
            }
            // Return stale data from the cache while we are fetching new data
            reportFetchFromCacheStale(priority, cachePolicy);
            // The caller gets the stale value at once, whether or not a task was submitted above.
            return Futures.immediateFuture(cachedResponse);
        } else if (cachePolicy == CacheUpdatePolicy.StaleIfError) {
            // cachedResponse is non-null here: StaleIfError can only come from the tracker, and
            // getFutureResponse consults the tracker only when a response is cached.
            return mExecutor.submit(new StaleIfErrorFetchAndPersistTask(fetchAndPersistTask, cachedResponse, priority));
        } else if (cachePolicy == CacheUpdatePolicy.NeverStale) {
            reportFetchFromNetwork(priority);
            // Offline, network or parse failures surface from this future and become a
            // DataLoadException in fetch.
            return mExecutor.submit(fetchAndPersistTask);
        } else {
            throw new UnknownCacheUpdatePolicyException("Unknown cache update policy " + cachePolicy);
        }
    }

    /**
     * Attempts to retrieve data from the in-memory cache, and failing that, from the disk cache. If the data is not
     * present in the disk cache, <tt>null</tt> is returned rather than attempting to contact the network. If a
     * response is found on disk, it is also stored in memory.
     *
     * @return the cached data, or null if it's not available in memory or disk
     */
    @Nullable
    public Response getFromCacheIfPossible() {
        final Response memoryResponse = mMemoryCachedResponse.orNull();
        if (memoryResponse != null) {
            DLog.devf("%s Memory cache hit", mCacheLogText);
            return memoryResponse;
        } else if (!isDiskCacheAvailable()) {
            DLog.devf("%s Cache miss (no disk cache configured)", mCacheLogText);
            return null;
        }

        // Failing in-memory, attempt to read the value from disk. Any failure is treated as a cache miss.
        try {
            // Any exception from the disk layer, including resolving the disk cache itself, is
            // logged and returned as a miss, so callers fall through to the network.
            final Response diskResponse = mDiskCacheProvider.get().readFromDisk(mCacheFileName, mDiskRetriever.get());
            if (diskResponse != null) {
                // A disk hit is promoted to memory so later reads skip the disk. Its tracker is
                // created later by isFresh.
                mMemoryCachedResponse = Optional.of(diskResponse);
                DLog.devf("%s Disk cache hit", mCacheLogText);
                return diskResponse;
            } else {
                DLog.devf("%s Cache miss (memory + disk unavailable)", mCacheLogText);
                return null;
            }
        } catch (final Exception e) {
            DLog.exceptionf(e, "failed to fetch from disk cache (%s); will treat as cache miss", mCacheLogText);
            return null;
        }
    }

    /**
     * This method is not thread-safe, and must not be called without synchronizing on mCacheLock.
     *
     * @return true if the cache is fresh, or false if it is stale or there is no response.
     */
    private boolean isFresh(final Response diskResponse) {
        if (diskResponse == null) {
            return false;
        }

        // If we loaded a value from disk, we'll need to recreate the tracker.
        if (!mStalenessTracker.isPresent()) {
            initializeTracker(diskResponse);
        }

        return mStalenessTracker.get().isFresh();
    }

    /**
     * Creates a new {@link StalenessTracker} via the {@link StalenessTracker.Factory}, using the last modified
     * time of the cache file (or the current time without a disk cache) as the fetch time, and registers it
     * with the refresh triggerer.
     *
     * @param response the response used to initialize the {@link StalenessTracker}
     */
    private void initializeTracker(@Nonnull final Response response) {
        final long lastModified;
        if (!isDiskCacheAvailable()) {
            // Without a disk cache there is no persisted modification time
            lastModified = System.currentTimeMillis();
        } else {
            // The fetch time comes from the cache file's modification time, which
            // PersistToDiskOnParse sets to the tracker's fetch time, so freshness carries over
            // between runs. Without a disk cache the response is treated as fetched now.
            lastModified = mDiskCacheProvider.get().getLastModified(mCacheFileName);
        }
        final StalenessTracker stalenessTracker = mStalenessTrackerFactory.create(
                StalenessTracker.builder(mCacheSpec, mCacheName, mRequest, lastModified), mRequest, response);
        stalenessTracker.syncWithPersistence();
        mCacheRefreshTriggerer.registerTracker(stalenessTracker);
        mStalenessTracker = Optional.of(stalenessTracker);
    }

    private void recreateTrackerForNewResponse(@Nonnull final Response response) {
        // Ensure that the new staleness tracker has the correct fetch time
        StalenessTracker stalenessTracker = mStalenessTrackerFactory.create(
                StalenessTracker.builder(mCacheSpec, mCacheName, mRequest, System.currentTimeMillis()),
                mRequest, response);
        stalenessTracker.syncWithPersistence();
        // Called after syncWithPersistence, so the last change to freshness in this sequence marks
        // the just-fetched response fresh.
        stalenessTracker.setFresh();
        mCacheRefreshTriggerer.registerTracker(stalenessTracker);
        mStalenessTracker = Optional.of(stalenessTracker);
    }

    private void reportFetchFromNetwork(@Nonnull final RequestPriority priority) {
        // Page-cache metrics are recorded only for CRITICAL requests, and only when the spec names
        // a page marker.
        if (priority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_MISS);
            Profiler.reportCounterWithNameParameters(PageCacheMetrics.FETCH_NETWORK, ImmutableList.of(
                    mPageCacheMarker.get()));
        }
    }

    private void reportFetchFromCacheFresh(@Nonnull final RequestPriority priority) {
        if (priority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_HIT);
            Profiler.reportCounterWithNameParameters(PageCacheMetrics.FETCH_CACHE_FRESH, ImmutableList.of(
                    mPageCacheMarker.get()));
        }
    }

    private void reportFetchFromCacheStale(@Nonnull final RequestPriority priority,
            @Nonnull final CacheUpdatePolicy cachePolicy) {
        if (priority.equals(RequestPriority.CRITICAL) && mPageCacheMarker.isPresent()) {
            Profiler.trigger(mPageCacheMarker.get(), CacheExtras.CACHE_HIT);

            final Optional<Long> timeSinceTTLExpiryMillis;
            if (mStalenessTracker.isPresent()) {
                timeSinceTTLExpiryMillis = mStalenessTracker.get().getTimeSinceTTLExpiryMillis();
            } else {
                timeSinceTTLExpiryMillis = Optional.absent();
            }
            Profiler.reportCounterWithParameters(PageCacheMetrics.FETCH_CACHE_STALE,
                    ImmutableList.of(mPageCacheMarker.get()),
                    MetricValueTemplates.combineIndividualParameters(null, cachePolicy));

            // The staleness-age timer is reported only when the tracker can tell how long ago its
            // TTL expired.
            if (timeSinceTTLExpiryMillis.isPresent()) {
                final ValidatedCounterMetric metric = PageCacheMetrics.FETCH_CACHE_STALENESS_AGE.format(
                        ImmutableList.of(mPageCacheMarker.get()),
                        MetricValueTemplates.combineIndividualParameters(null, cachePolicy));
                Profiler.reportTimerMetric(new DurationMetric(metric.getName(),
                        metric.getTypeList(), timeSinceTTLExpiryMillis.get()));
            }
        }
    }

    /**
     * Retrieves the data from memory, disk or network according to the cache's update policy.
     *
     * @return the data required.
     * @throws DataLoadException if we don't have the data cached, and are unable to fetch it over the
     *  network.
     */
    private Response fetch(
            @Nonnull final RequestPriority priority,
            @Nullable final RefreshCallback<Response> refreshCallback) throws DataLoadException {
        final Future<Response> response;
        final Request request;

        // The future is obtained under mCacheLock but waited on outside it. This lets concurrent
        // callers join the same pending fetch, and lets the fetch task take the lock itself to
        // store its result.
        synchronized (mCacheLock) {
            response = getFutureResponse(priority, refreshCallback);
            // Captured under the lock because another caller may replace mRequest before this
            // future completes. The retry decision below compares against this captured request.
            request = mRequest;

            // This check runs after getFutureResponse, so mRequest reflects any request recreated
            // for this call. A BACKGROUND priority here means this critical caller is waiting on a
            // fetch started by a background caller such as warm(), which is recorded as a partial
            // hit.
            if (mPageCacheMarker.isPresent() && priority.equals(RequestPriority.CRITICAL) // If we are a
                    // critical request
                    && mPendingCacheFetchFuture.isPresent() // And there is already an in-flight
                    // request
                    && mRequest.getRequestPriority().equals(RequestPriority.BACKGROUND)) { // That is background
                Profiler.trigger(mPageCacheMarker.get(), CacheExtras.PARTIAL_HIT);
            }
        }

        try {
            return response.get();
        } catch (final Exception e) {
            // Retry when the comparator ranks the caller's priority above the priority of the failed request.
            if (new RequestPriorityComparator().compare(priority, request.getRequestPriority()) > 0) {
                return fetch(priority, refreshCallback);
            } else {
                throw new DataLoadException(e);
            }
        } finally {
            // Whether the wait succeeded or failed, the pending future and policy are dropped, so
            // the next call starts from the cache state again.
            synchronized (mCacheLock) {
                clearPendingFetchFuture();
            }
        }
    }

    private void clearPendingFetchFuture() {
        mPendingCacheUpdatePolicy = Optional.absent();
        mPendingCacheFetchFuture = Optional.absent();
    }

    /**
     * Helper class responsible for managing disk caches.
     */
    private static class DiskCacheProvider {

        private final DiskCacheHierarchy mHierarchy;
        private final DiskCacheHierarchy.DiskSpec mDiskSpec;
        private final PrioritizedRequest mRequest;
        private DiskCache mDiskCache;

        DiskCacheProvider(@Nonnull final DiskCacheHierarchy hierarchy,
                @Nonnull final DiskCacheHierarchy.DiskSpec diskSpec,
                @Nonnull final PrioritizedRequest request) {
            mHierarchy = Preconditions.checkNotNull(hierarchy, "hierarchy");
            mDiskSpec = Preconditions.checkNotNull(diskSpec, "diskSpec");
            mRequest = Preconditions.checkNotNull(request, "request");
        }

        /**
         * Returns a valid, usable disk cache instance.
         */
        @Nonnull
        synchronized DiskCache get() {
            if (mDiskCache == null || !mDiskCache.isValid()) {
                // A held instance is replaced once it reports invalid. The token key comes from
                // the request given at construction; later priority changes to the cache's request
                // do not reach here.
                mDiskCache = mHierarchy.getOrCreateDiskCache(mDiskSpec, mRequest.getTokenKeyOrNull());
            }
            return mDiskCache;
        }
    }

    /**
     * Callback that is used to store the cache back to disk on a separate thread.
     */
    private class PersistToDiskOnParse implements CallbackParser.Callback<Response>, Runnable {

        /** The raw response bytes. */
        private byte[] mResponseAsBytes;
        private Response mResponse;

        @Override
        public void onParse(byte[] responseAsBytes, Response response) {
            mResponseAsBytes = responseAsBytes;
            mResponse = response;
            // Parsing only records the bytes and response; the disk write runs later as a job on
            // mExecutor. With the single-thread executor of the public constructor, that job
            // queues behind the running task.
            mExecutor.submit(this);
        }

        @Override
        public void run() {
            // A tracker must exist here. When the parse happens inside a fetch task on a
            // single-thread executor, this job runs only after that task has installed its new
            // tracker, so the file is stamped with that fetch's time.
            Preconditions.checkState(mStalenessTracker.isPresent());
            // Persist the response and stamp the file with the tracker's fetch time.
            final boolean isSerializedModelRetriever = mDiskRetriever.isPresent()
                    && mDiskRetriever.get() instanceof SerializedModelDiskRetriever;
            if (mDiskCacheProvider.get().saveToDisk(mCacheFileName, mResponseAsBytes, mResponse, isSerializedModelRetriever)) {
                // Stamping the file with the tracker's fetch time lets initializeTracker read the
                // same time back through getLastModified, so a response restored from disk keeps
                // its age. If stamping fails, the file keeps its write time.
                final long newFetchTime = mStalenessTracker.get().getFetchTimeMillis();
                if (!mDiskCacheProvider.get().setLastModified(mCacheFileName, newFetchTime)) {
                    DLog.warnf("Failed to set last modified date on cache %s", mCacheLogText);
                }
            }
        }
    }

    /**
     * FetchAndPersistTask is used to wrap our logic for fetching the correct information from the server given the
     * {@link PrioritizedRequest}, and then saving it to this cache's in-memory copy. The on-disk copy is written
     * by the parse callback.
     */
    private class FetchAndPersistTask implements Callable<Response> {

        private final Request mRequest;

        /**
         * Creates a new {@link FetchAndPersistTask} that sends the request to the server and stores the result
         * in the memory cache.
         *
         * @param request the object that will be used to create the request
         */
        public FetchAndPersistTask(@Nonnull final Request request) {
            mRequest = request;
        }

        @Override
        public Response call() throws Exception {
            try {
                // Offline fails fast, before waiting on shared components. OfflineException passes
                // through the catch below like any other failure.
                if (!mNetworkConnectionManager.getNetworkInfoSync().hasFullNetworkAccess()) {
                    throw new OfflineException("Unable to update cache while device is offline.");
                }

                // Wait for the shared service client components without reacting to thread interrupts
                ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();

                final Response response = mNetworkRetriever.get(mRequest, mParseCallback);

                // Tracker and memory value are replaced together under mCacheLock, so code holding
                // the lock never pairs the new response with the old tracker's fetch time.
                synchronized (mCacheLock) {
                    recreateTrackerForNewResponse(response);

                    // Update the memory cached response with the fresh response
                    mMemoryCachedResponse = Optional.of(response);
                }

                return response;
            } catch (final Exception e) {
                DLog.exceptionf(
                        e,
                        "failed to update cache (%s) to new data", mCacheLogText
                );
                throw e;
            } finally {
                // Runs for every policy, so the completion of any fetch task allows the next
                // StaleWhileRefresh submission.
                mIsFetchInProgress.set(false);
            }
        }
    }

    /**
     * This wrapper class is used for supporting 'StaleWhileRefresh' update policy.
     * The main difference is that it will pass any refreshed response to clients
     * that registered to get refreshed responses.
     */
    private class StaleWhileRefreshFetchAndPersistTask implements Callable<Response> {

        private final Callable<Response> mFetchAndPersistTask;

        StaleWhileRefreshFetchAndPersistTask(@Nonnull final Callable<Response> fetchAndPersistTask) {
            mFetchAndPersistTask = fetchAndPersistTask;
        }

        @Override
        public Response call() throws Exception {
            final Response response;
            try {
                response = mFetchAndPersistTask.call();
            } catch (final Exception e) {
                // The refresh failed, so the registered callbacks are dropped and the exception is rethrown.
                mRefreshCallbacks.clear();
                DLog.warnf("Failed to refresh cache (%s); showing stale data (StaleWhileRefresh): %s", mCacheLogText, e.getMessage());
                throw e;
            }

            final Set<RefreshCallback<Response>> refreshCallbacks;
            // Copy and clear happen in one block, so each callback is called at most once per
            // refresh. The callbacks themselves run outside the block, on the executor thread.
            synchronized (mRefreshCallbacks) {
                // make copy of refresh callbacks and clear the queue
                refreshCallbacks = ImmutableSet.copyOf(mRefreshCallbacks);
                mRefreshCallbacks.clear();
            }

            // Only notify callbacks with a non-null response
            if (response != null) {
                for (final RefreshCallback<Response> callback : refreshCallbacks) {
                    callback.onRefresh(response);
                }
            }
            return response;
        }
    }

    /**
     * This wrapper class is used for supporting 'StaleIfError' update policy.
     * The main difference is that it falls back to a cached response when it's
     * not possible to update the response.
     */
    private class StaleIfErrorFetchAndPersistTask implements Callable<Response> {

        private final Callable<Response> mFetchAndPersistTask;
        private final Response mCachedResponse;
        private final RequestPriority mRequestPriority;

        public StaleIfErrorFetchAndPersistTask(
                @Nonnull final Callable<Response> fetchAndPersistTask,
                @Nonnull final Response cachedResponse,
                @Nonnull final RequestPriority requestPriority) {
            mFetchAndPersistTask = fetchAndPersistTask;
            mCachedResponse = cachedResponse;
            mRequestPriority = requestPriority;
        }

        @Override
        public Response call() throws Exception {
            try {
                // On success, the inner task has already replaced the memory value and tracker.
                final Response response = mFetchAndPersistTask.call();
                reportFetchFromNetwork(mRequestPriority);
                return response;
            } catch (final Exception e) {
                // Any failure, offline included, falls back to the value that was cached when this
                // task was created. No exception reaches the caller, and the stale value is not
                // stored again.
                reportFetchFromCacheStale(mRequestPriority, CacheUpdatePolicy.StaleIfError);
                return mCachedResponse;
            }
        }
    }

    /**
     * Builds the cache file name via {@link DiskCacheUtils#makeCacheFileName(String)}.
     *
     * @param cacheName Name of the cache
     * @return cache file name
     */
    @Deprecated
    public static String makeCacheFileName(@Nonnull final String cacheName) {
        return DiskCacheUtils.makeCacheFileName(cacheName);
    }
}
