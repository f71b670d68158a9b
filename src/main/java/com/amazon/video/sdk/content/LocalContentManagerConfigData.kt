/*
 * Carries local content manager settings: a byte allocation, an optional storage path and an
 * optional cache duration.
 */
package com.amazon.video.sdk.content

import com.amazon.avod.media.TimeSpan

data class LocalContentManagerConfigData(
    override val allocationBytes: Long,
    override val storagePath: String?,
    override val cacheDuration: TimeSpan?
) : LocalContentManagerConfig
{
    companion object
    {
        // Zero allocation and all nulls; with the null duration, LocalContentManagerImpl falls
        // back to its minimum cache duration.
        val defaultConfig =
            LocalContentManagerConfigData(0, null, null)
    }
}
