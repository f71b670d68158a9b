package com.amazon.video.sdk.content

/**
 * Priority of cached content; lower priority content is evicted first.
 */
enum class CachePriority {
    LOW,
    MEDIUM,
    HIGH,
}
