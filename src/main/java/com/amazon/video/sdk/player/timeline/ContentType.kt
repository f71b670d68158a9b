package com.amazon.video.sdk.player.timeline

/**
 * What a [TimelineItem] plays: the title itself or an ad.
 */
enum class ContentType {
    FEATURE,
    ADVERTISEMENT,
}
