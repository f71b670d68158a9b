package com.amazon.video.sdk.content

import com.amazon.video.sdk.Feature
import com.amazon.video.sdk.player.ContentConfig

/**
 * API for pre-fetching and caching content. Caching behaves a little differently than direct
 * download. The content could be evicted. Additionally, expiry is not enforced.
 */
interface LocalContentManager : Feature
{
    /**
     * Cache content given a list of content configs. Caching can be stopped later by calling
     * [clearCache].
     *
     * @property contentList - Content to cache
     */
    fun cache(contentList: List<ContentConfig>, cacheConfig: CacheConfig)

    /**
     * Clear the content from the cache
     */
    fun clearCache(contentList: List<ContentConfig>)

    /**
     * Clear all cached content managed by this [LocalContentManager]
     */
    fun clearCache()
}
