package com.amazon.video.sdk

/**
 * Advertising settings of the tenant: its advertising id and whether the user opted out of
 * tracking.
 */
interface AdConfig {
    val advertisingId: String

    val optOut: Boolean
}
