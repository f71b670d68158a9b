package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.MediaApi;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Offline and live entries are cleared separately. clearCache removes offline entries only,
 * clearLiveCache removes live entries, and locked live entries go only when force is true.
 * queryFor looks only at the offline cache and returns null when nothing is stored.
 */
@MediaApi
public interface VideoCacheManager {

    /**
     * Cache a single title or asset
     *
     * @param cacheRequest The request for a single title or asset
     */
    void cacheTitle(CacheRequest cacheRequest);

    /**
     * Cache a list of titles or assets.
     *
     * @param cacheRequests The list of assets to cache.
     */
    void cacheTitleList(ImmutableList<CacheRequest> cacheRequests);

    /**
     * Removes all offline cache entries.
     */
    void clearCache();

    /**
     * Removes all live cache entries.
     * @param force if true, locked live cache entries will be cleared
     */
    void clearLiveCache(boolean force);

    /**
     * Disables or enables the cache.
     */
    void setCachingIsEnabled(boolean isEnabled);

    /**
     * Gets the live cache.
     */
    @Nonnull
    LiveCache getLiveCache();

    /**
     * Evicts an entry by eviction key.
     *
     * @param logString used to understand why the entry is being evicted
     */
    void evict(@Nonnull VideoSpecification evictionKey, @Nonnull String logString, @Nullable String source);

    /**
     * Queries for presence in the offline cache.
     * @param key The key to query with
     * @return Returns null if the item does not exist
     */
    @Nullable
    CacheRecord queryFor(@Nonnull VideoSpecification key);

}
