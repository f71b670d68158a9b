/*
 * Keeps an in-memory Guava LoadingCache that maps a PlaybackCacheRequest (title, material type,
 * user, consumption type, X-Ray mode) to an optional PlaybackResourcesWrapper, shared through a
 * lazily built singleton. On a miss or refresh, PlaybackItemCacheLoader picks a loader by the
 * request's material type. Feature, Trailer and LiveStreaming fetch resources remotely through
 * LoadPlaybackResources, while External and ValueAdded get a loader that yields absent. Resources
 * come back as present values only when entitled, both from the remote loader and through put.
 * Callers can warm an entry with load, read it with get or getIfPresent, and drop one entry or all
 * of them.
 */
package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.ResourceUsage;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.config.MemoryCacheConfig;
import com.amazon.avod.identity.User;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.provider.module.impl.cache.CacheFactory;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.prs.GetPlaybackResources;
import com.amazon.avod.prs.GetPlaybackResourcesFactory;
import com.amazon.avod.util.DLog;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.amazon.bolthttp.BoltException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Provides access to a cache of retrieved {@link PlaybackResources} for a given
 * videoId and videoMaterialType.
 */
public class PlaybackItemCache {

    /**
     * Shared absent value used for loads that yield nothing usable and for lookups that find no
     * entry, so the lookups here return it instead of null.
     */
    private static final Optional<PlaybackResourcesWrapper> ABSENT = Optional.absent();

    /* Default implementation which tries to get resources from remote */
    private final LoadingCache<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> mCache;

    /**
     * Returns the process-wide instance. The holder class is initialized on the first call, which
     * is when the cache size and expiry are read from PlaybackResourceConfig.
     */
    public static PlaybackItemCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Takes a ready-made cache so tests can supply their own; other code reaches the shared
     * instance through getInstance.
     */
    @VisibleForTesting
    PlaybackItemCache(@Nonnull final LoadingCache<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> cache) {
        mCache = Preconditions.checkNotNull(cache, "cache");
    }

    public void load(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType, @Nonnull final User user,
            @Nonnull final ConsumptionType consumptionType, @Nonnull final XRayPlaybackMode xRayPlaybackMode) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(user, "user");

        // consumptionType and xRayPlaybackMode are not checked above, but the PlaybackCacheRequest
        // constructor rejects null for both with a NullPointerException.
        final PlaybackCacheRequest request = new PlaybackCacheRequest(titleId, videoMaterialType, user, consumptionType, xRayPlaybackMode);

        Profiler.incrementCounter("PRSRequest:ItemCacheLoad");
        // Guava's refresh loads the entry even if one is already present. With the default reload
        // this runs the loader on the calling thread, and a failed load is logged and swallowed,
        // leaving any old value in place, so load does not report fetch errors.
        mCache.refresh(request);
    }

    /**
     * Removes one entry, just as clear does, but builds the key from its parts and counts under a
     * different profiler name.
     */
    public void invalidate( @Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType, @Nonnull final User user,
            @Nonnull final ConsumptionType consumptionType, @Nonnull final XRayPlaybackMode xrayPlaybackMode) {
        Preconditions.checkNotNull(titleId, "titleId");
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        Preconditions.checkNotNull(user, "user");

        Profiler.incrementCounter("ItemCacheInvalidate");
        final PlaybackCacheRequest request = new PlaybackCacheRequest(titleId, videoMaterialType, user, consumptionType, xrayPlaybackMode);
        mCache.invalidate(request);
    }

    @Nonnull
    public Optional<PlaybackResourcesWrapper> getIfPresent(@Nonnull final PlaybackCacheRequest request) {
        Preconditions.checkNotNull(request, "request");

        Profiler.incrementCounter("PRSRequest:ItemCacheGetIfPresent");
        // Guava returns null when there is no entry, and firstNonNull maps that to ABSENT. A
        // missing entry and a cached absent result therefore look the same to the caller, and
        // nothing is loaded.
        return MoreObjects.firstNonNull(mCache.getIfPresent(request), ABSENT);
    }

    /**
     * Get cached {@link PlaybackResources}. If an item is not loaded, actual loading will be done lazily during return.
     * You can call {@link #load} to pre-load the cache and pay the cost before this call.
     * @param request the request to lookup the resources for. Cannot be null.
     * @return The optional containing the PlaybackResources.
     */
    @Nonnull
    public Optional<PlaybackResourcesWrapper> get(@Nonnull final PlaybackCacheRequest request) {
        Preconditions.checkNotNull(request, "request");

        try {
            // On a miss this runs PlaybackItemCacheLoader.load on the calling thread and stores
            // the result, including an absent one.
            return mCache.getUnchecked(request);
        } catch (final UncheckedExecutionException e) {
            // LoadPlaybackResources wraps a BoltException in a RuntimeException, which Guava wraps
            // again in UncheckedExecutionException, so the Bolt error sits two causes deep. Such
            // failures become absent, and Guava stores nothing for the key, so the next get tries
            // again. Any other failure is rethrown.
            if (e.getCause() != null && e.getCause().getCause() instanceof BoltException) {
                return ABSENT;
            }
            throw e;
        }
    }

    public Optional<PlaybackResources> getResources(@Nonnull final PlaybackCacheRequest request) {
        // An absent cache result and a wrapper without resources both give absent.
        final PlaybackResourcesWrapper playbackResourcesWrapper = get(request).orNull();
        return (playbackResourcesWrapper == null) ? Optional.<PlaybackResources>absent() : playbackResourcesWrapper.getPlaybackResources();
    }

    /**
     * Put the local resources into the cache. This allows the flows that call local resource
     * loader to still use the cache.
     *
     * @param key the request to put the {@link PlaybackResourcesWrapper} into. Cannot be null.
     * @param resourcesWrapper the {@link PlaybackResourcesWrapper} to put into cache. Cannot be null.
     * @throws {@link IllegalArgumentException} if {@link PlaybackResourcesWrapper#getPlaybackResources()}
     *         doesn't contain an entitled {@link PlaybackResources}.
     */
    public void put(@Nonnull final PlaybackCacheRequest key, @Nonnull final PlaybackResourcesWrapper resourcesWrapper) {
        Preconditions.checkNotNull(key, "key");
        Preconditions.checkNotNull(resourcesWrapper, "resourcesWrapper");
        // Rejects wrappers whose resources are missing or not entitled, the same test
        // LoadPlaybackResources applies before returning a present value.
        Preconditions.checkArgument(isEntitled(resourcesWrapper), "resourcesWrapper doesn't contain entitlement");

        // Replaces any entry for the key, so a later get returns this wrapper without calling the
        // loader while the entry stays cached.
        mCache.put(key, Optional.of(resourcesWrapper));
    }

    public void clear(@Nonnull final PlaybackCacheRequest request) {
        Preconditions.checkNotNull(request, "request");

        Profiler.incrementCounter("ItemCacheClear");
        mCache.invalidate(request);
    }

    /**
     * Clears the entire cache of all items.
     */
    public void clearAll() {
        Profiler.incrementCounter("ItemCacheClearAll");
        // After this, the next get for any request calls the loader again.
        mCache.invalidateAll();
    }

    private static ImmutableMap<VideoMaterialType, PlaybackItemLoader> getItemLoaderMap() {
        // One LoadPlaybackResources instance, built on the factory's non-caching
        // GetPlaybackResources, serves Feature, Trailer and LiveStreaming.
        final PlaybackItemLoader loadPlaybackResources = new LoadPlaybackResources(GetPlaybackResourcesFactory.createNonCachingInstance());
        // Only these five material types have a loader, and every cache load looks up its
        // request's type here.
        final ImmutableMap<VideoMaterialType,PlaybackItemLoader> itemLoaderMap = ImmutableMap.<VideoMaterialType, PlaybackItemLoader>builder()
                .put(VideoMaterialType.Feature, loadPlaybackResources)
                .put(VideoMaterialType.Trailer, loadPlaybackResources)
                .put(VideoMaterialType.LiveStreaming, loadPlaybackResources)
                .put(VideoMaterialType.External, new NoopLocalPlaybackResources())
                .put(VideoMaterialType.ValueAdded, new NoopLocalPlaybackResources())
                .build();

        return itemLoaderMap;
    }

    /**
     * Check if {@link PlaybackResources} are entitled or not.
     */
    private static boolean isEntitled(@Nonnull PlaybackResourcesWrapper resources) {
        // The && stops on an absent optional, so get() is reached only when resources are present.
        return resources.getPlaybackResources().isPresent() && resources.getPlaybackResources().get().isEntitled();
    }

    /**
     * Function that derives a class from this interface can be used to load {@link PlaybackResources}.
     */
    private interface PlaybackItemLoader extends
            Function<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> {}

    private static class PlaybackItemCacheLoader extends CacheLoader<PlaybackCacheRequest, Optional<PlaybackResourcesWrapper>> {
        private final ImmutableMap<VideoMaterialType, PlaybackItemLoader> mLoadRequestMap;

        private PlaybackItemCacheLoader(final @Nonnull ImmutableMap<VideoMaterialType, PlaybackItemLoader> loadRequestMap) {
            mLoadRequestMap = Preconditions.checkNotNull(loadRequestMap, "loadRequestMap");
        }

        @Override
        public Optional<PlaybackResourcesWrapper> load(@Nonnull final PlaybackCacheRequest request) throws Exception {
            Preconditions.checkNotNull(request, "request");

            // Picks the loader by material type: a Trailer request goes to the shared
            // LoadPlaybackResources and an External one to NoopLocalPlaybackResources. A type
            // missing from the map gives null here, and the call fails with a
            // NullPointerException.
            return mLoadRequestMap.get(request.getVideoMaterialType()).apply(request);
        }
    }

    /**
     * Implementation of the local cache which loads the resources for the item from remote.
     */
    static class LoadPlaybackResources implements PlaybackItemLoader {
        private final GetPlaybackResources mGetPlaybackResources;

        LoadPlaybackResources(final GetPlaybackResources getPlaybackResources) {
            mGetPlaybackResources = getPlaybackResources;
        }

        @Override
        @Nonnull
        public Optional<PlaybackResourcesWrapper> apply(@Nonnull final PlaybackCacheRequest request) {
            Preconditions.checkNotNull(request, "request");

            PlaybackResourcesWrapper resourcesWrapper;
            try {
                final ConsumptionType consumptionType = request.getConsumptionType();
                final VideoMaterialType videoMaterialType = request.getVideoMaterialType();
                final ClientResourcesAndParams clientResourcesAndParams =
                        ClientResourcesAndParams.newInstance(videoMaterialType, request.getXRayPlaybackMode());
                // Streaming requests ask for CacheResources; every other consumption type, such as
                // Download, asks for ImmediateConsumption.
                final ResourceUsage resourceUsage = consumptionType == ConsumptionType.Streaming
                        ? ResourceUsage.CacheResources
                        : ResourceUsage.ImmediateConsumption;
                // The desired resource set comes from the same ClientResourcesAndParams passed
                // alongside it, so both reflect this request's material type and X-Ray mode.
                resourcesWrapper = mGetPlaybackResources.get(request.getTitleId(), videoMaterialType, consumptionType, resourceUsage,
                        clientResourcesAndParams.getDesiredResourcesSet(), clientResourcesAndParams, null);
                // Counted per consumption type, only for calls that did not throw. The result
                // below is ABSENT rather than null because a Guava cache loader must not return
                // null.
                Profiler.incrementCounter("PRSRequest:LoadPlaybackResources:" + request.getConsumptionType());
                // If data was not entitled, do not put it into the cache
                return isEntitled(resourcesWrapper) ? Optional.of(resourcesWrapper) : ABSENT;
            } catch (final BoltException e) {
                DLog.exceptionf(e, String.format("Exception making getPlaybackResource call to whispercache for %s", request.getTitleId()));
                // Wrapped so the checked BoltException can leave apply. get recognises it by this
                // exact nesting and turns it into absent, so changing the wrapping breaks that
                // check.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Noop local playback resources.
     * Used for VideoMaterialType.External and VideoMaterialType.ValueAdded, which do not require
     * PlaybackResources; always returns absent.
     */
    static class NoopLocalPlaybackResources implements PlaybackItemLoader {

        @Override
        @Nonnull
        public Optional<PlaybackResourcesWrapper> apply(final PlaybackCacheRequest request) {
            // Returns absent for every request without any remote call.
            return Optional.absent();
        }
    }

    /**
     * Supplies CacheFactory with a fixed entry limit, an expiry time read in milliseconds and a
     * concurrency level of 1.
     */
    private static class PlaybackItemCacheConfig implements MemoryCacheConfig {

        private final int mCacheSize;
        private final long mMillisExpire;

        PlaybackItemCacheConfig(final int cacheSize, final long millisExpire) {
            mCacheSize = cacheSize;
            mMillisExpire = millisExpire;
        }

        @Override
        public int getCacheLimit() {
            return mCacheSize;
        }

        @Override
        public long getTimeBeforeExpiring() {
            return mMillisExpire;
        }

        @Override
        public TimeUnit getTimeUnit() {
            return TimeUnit.MILLISECONDS;
        }

        @Override
        public int getConcurrencyLevel() {
            return 1;
        }
    }

    /**
     * Holder so that we can lazy-initialize the singleton.
     */
    public static class SingletonHolder {
        /**
         * Built once, when the holder is first used. Size and time-to-live are read from config at
         * that moment and copied into PlaybackItemCacheConfig, so later config changes do not
         * alter an existing cache. With defaults this is 10 entries and 5 minutes, that is 300000
         * ms.
         */
        public static final PlaybackItemCache INSTANCE = new PlaybackItemCache(CacheFactory.generateMemoryCache(
                                    new PlaybackItemCacheConfig(
                                            PlaybackResourceConfig.getInstance().getCacheSize(),
                                            PlaybackResourceConfig.getInstance().getCacheToLiveTimeMillis()),
                                    new PlaybackItemCacheLoader(getItemLoaderMap())));
    }

}
