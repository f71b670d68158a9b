package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

/**
 * How content asked for through [LocalContentManager.cache] is kept: its priority among cached
 * titles and how long it stays.
 */
interface CacheConfig {
    val cachePriority: CachePriority

    val timeToLive: TimeSpan
}
