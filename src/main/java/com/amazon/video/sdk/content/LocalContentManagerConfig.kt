package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

/**
 * Storage given to the [LocalContentManager]: the space it may use, where, and for how long
 * content is cached (null: the manager's minimum).
 */
interface LocalContentManagerConfig {
    val allocationBytes: Long

    val storagePath: String?

    val cacheDuration: TimeSpan?
}
