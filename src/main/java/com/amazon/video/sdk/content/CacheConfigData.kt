/*
 * Holds a cache request's priority, which defaults to medium, and its time to live.
 */
package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

data class CacheConfigData(
    override val cachePriority: CachePriority = CachePriority.MEDIUM,
    override val timeToLive: TimeSpan
) : CacheConfig
