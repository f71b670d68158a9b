package com.amazon.avod.media.service.cache;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.cache.CacheVender;
import com.amazon.avod.cache.DataLoadException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.playbackresource.PlaybackResources;
import com.amazon.avod.playbackresource.PlaybackResourcesWrapper;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheLoader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cache that wraps around {@link PlayerResourcesItemCache}s for each {@link PlayerResourcesCacheRequest}, allowing the memory cache limit to be set
 * on the number of these request derived caches.
 */
public class PlayerResourcesCache extends CacheVender<PlayerResourcesCacheRequest, PlayerResourcesItemCache> {

    /**
     * For the initialization-on-demand holder singleton pattern
     */
    private static class SingletonHolder {
        /**
         * The holder class is only initialized on the first getInstance call, so the cache is
         * built lazily, and JVM class initialization makes that one-time build thread-safe without
         * locking.
         */
        private static final PlayerResourcesCache INSTANCE = new PlayerResourcesCache();
    }

    public static PlayerResourcesCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private PlayerResourcesCache() {
        // The in-memory limit counts whole item caches (one per request), not individual
        // responses; 5 is the value passed for that limit.
        super(new PlayerResourcesCacheLoader(),
                new CacheConfig.Builder("PlayerResourcesCachesConfig") //$NON-NLS-1$
                        .withCachesToKeepInMemory("playerResourcesCachesToKeepInMemory", 5) //$NON-NLS-1$
                        .build());
    }

    /**
     * Loads the caches for the given resource type and audio track id if not
     * already present.
     * 
     * @param titleId the id of the title
     * @param videoMaterialType the video material type for the content
     * @param audioTrackId the id of the audio language for the desired playback,
     *      or <code>null</code> to use the default.
     * @param playbackToken An optional playback token to be sent to PRS
     */
    public void load(@Nonnull final String titleId, @Nonnull final VideoMaterialType videoMaterialType,
            @Nullable final String audioTrackId, @Nullable final String playbackToken) {
        Preconditions.checkNotNull(titleId, "titleId"); //$NON-NLS-1$
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType"); //$NON-NLS-1$

        // Preloads use BACKGROUND priority, while the short request constructor defaults to
        // CRITICAL.
        final PlayerResourcesCacheRequest request = new PlayerResourcesCacheRequest(titleId, videoMaterialType, audioTrackId, RequestPriority.BACKGROUND, playbackToken);
        final PlayerResourcesItemCache itemCache = new PlayerResourcesItemCache(request);
        // A new item cache is always created and warmed here, rather than reusing the one the
        // loader would create. It is warmed before being put.
        itemCache.load();
        super.put(request, itemCache);
    }

    /**
     * @param request A {@link PlayerResourcesCacheRequest}
     * @return The in memory cached response for the request if available
     */
    @Nonnull
    public Optional<PlaybackResourcesWrapper> getIfPresent(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
        // Reads only the item cache's memory and never goes to the network. If super.get falls
        // through to the loader, the new item cache holds nothing yet, so the result is absent.
        return super.get(request).getIfPresent();
    }

    /**
     * @param request A {@link PlayerResourcesCacheRequest}
     * @return The cached response for the request, cache loaded from network and put on cache if not present.
     * @throws DataLoadException If an error occurred loading the response
     */
    @Nonnull
    public PlaybackResourcesWrapper getResponse(@Nonnull final PlayerResourcesCacheRequest request) throws DataLoadException {
        Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
        // Unlike getIfPresent, this may block on a network fetch, and load failures surface as
        // DataLoadException.
        return super.get(request).get();
    }

    /**
     * Get cached PlaybackResources.
     *
     * @param request to identify the cache
     * @return cached playback resources, in which case the data may exist or not
     */
    public Optional<PlaybackResources> getResources(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
        try {
            return getResponse(request).getPlaybackResources();
        } catch (DataLoadException e) {
            // The failure is logged and swallowed, so an absent result can mean either that the
            // load failed or that the wrapper carried no resources.
            DLog.exceptionf(e, "Failed to get playback resources for request: %s", request.toString());
            return Optional.<PlaybackResources>absent();
        }
    }

    /**
     * Get cached PlaybackResources if they are present.
     *
     * @param request to identify the cache
     * @return optionally present type of the playback resources
     */
    public Optional<PlaybackResources> getResourcesIfPresent(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
        final Optional<PlaybackResourcesWrapper> resourcesWrapper = getIfPresent(request);
        return resourcesWrapper.isPresent() ? resourcesWrapper.get().getPlaybackResources() : Optional.<PlaybackResources>absent();
    }

    /**
     * Removes a single request from the cache
     *
     * @param request A {@link PlayerResourcesCacheRequest}
     */
    public void remove(@Nonnull final PlayerResourcesCacheRequest request) {
        Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
        super.invalidate(request);
    }

    /**
     * Remove all the existing caches.
     */
    public void clear() {
        // Drops every item cache, including ones warmed through load.
        super.invalidateAll();
    }

    /**
     * Loader for the parent cache.
     * This will create a new item cache (under which the data is actually stored).
     */
    private static class PlayerResourcesCacheLoader extends CacheLoader<PlayerResourcesCacheRequest, PlayerResourcesItemCache> {
        
        @Override
        public PlayerResourcesItemCache load(@Nonnull final PlayerResourcesCacheRequest request) {
            Preconditions.checkNotNull(request, "request"); //$NON-NLS-1$
            // Item caches created on demand are not warmed, so their data is only fetched on the
            // first get.
            return new PlayerResourcesItemCache(request);
        }
    }
}
