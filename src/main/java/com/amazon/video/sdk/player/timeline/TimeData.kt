package com.amazon.video.sdk.player.timeline

/**
 * Current position of the player, in [unit], the playable range and the index of the
 * [TimelineItem] playing.
 */
interface TimeData {
    val unit: TimeUnit

    val currentPosition: Long

    val playableRange: PlayableRange

    val currentTimelineItemIndex: Long
}
