/*
 * Turns content configs into video cache manager calls. cache builds one CacheRequest per config
 * and submits them all in a single batch. clearCache with a list evicts each config's video spec
 * one at a time, while clearCache with no arguments clears the whole cache manager. Both
 * list-based paths build specs with PlayerImpl.createVideoSpec and the same clamped duration from
 * getCacheDuration, which rereads the injected config on every call.
 */
package com.amazon.video.sdk.content

import com.amazon.avod.identity.User
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.contentcache.CacheRequest
import com.amazon.avod.media.contentcache.VideoCacheManager
import com.amazon.video.sdk.player.ContentConfig
import com.amazon.video.sdk.player.PlayerImpl
import com.google.common.collect.ImmutableList

class LocalContentManagerImpl(
    private val config: LocalContentManagerConfig,
    private val videoCacheManager: VideoCacheManager,
    private val user: User
) : LocalContentManager
{
    companion object
    {
        /**
         * Smallest cache duration requested from the [VideoCacheManager]; shorter or missing
         * configured durations fall back to this value.
         */
        private val MIN_CACHE_DURATION_TIMESPAN = TimeSpan.fromSeconds(8.0)
    }

    override fun cache(contentList: List<ContentConfig>, cacheConfig: CacheConfig)
    {
        val cacheRequestList = mutableListOf<CacheRequest>()
        for (config in contentList)
        {
            // The duration is looked up again for each item, so with a null configured duration
            // every spec gets 8 seconds.
            val videoSpec = PlayerImpl.createVideoSpec(config, getCacheDuration())

            // Each request is marked as entitled to watch and carries the caller's priority
            // (LOW 0, MEDIUM 1, HIGH 2), which the cache manager evicts lowest first by.
            val cacheRequest = CacheRequest.newBuilder(user)
                .setVideoSpecification(videoSpec)
                .setIsEntitledToWatch(true)
                .setPriority(cacheConfig.cachePriority.ordinal)
                .build()

            cacheRequestList.add(cacheRequest)
        }

        // The requests go out in one call after the loop, as an immutable copy of the list; an
        // empty contentList still sends an empty list.
        videoCacheManager.cacheTitleList(ImmutableList.copyOf(cacheRequestList))
    }

    override fun clearCache(contentList: List<ContentConfig>)
    {
        val cacheRequestList = mutableListOf<CacheRequest>()
        for (config in contentList)
        {
            val videoSpec = PlayerImpl.createVideoSpec(config, getCacheDuration())

            val cacheRequest = CacheRequest.newBuilder(user).setVideoSpecification(videoSpec).build()
            cacheRequestList.add(cacheRequest)

            // Eviction is issued inside the loop for each item, using a spec built the same way
            // cache() builds it and "CacheMiss" as the string argument.
            videoCacheManager.evict(videoSpec, "CacheMiss", null)
        }
    }

    override fun clearCache()
    {
        videoCacheManager.clearCache()
    }

    private fun getCacheDuration(): TimeSpan
    {
        val cacheDuration = config.cacheDuration
        // Example: a configured 5 s or exactly 8 s gives the 8 s minimum, 30 s stays 30 s, and
        // null gives 8 s.
        if (cacheDuration == null || cacheDuration <= MIN_CACHE_DURATION_TIMESPAN)
            return MIN_CACHE_DURATION_TIMESPAN
        return cacheDuration
    }
}
