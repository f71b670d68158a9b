package com.amazon.video.sdk.player.timeline

/**
 * The parts of the loaded content in play order: feature segments and ad clips.
 */
interface Timeline {
    val items: List<TimelineItem>
}
