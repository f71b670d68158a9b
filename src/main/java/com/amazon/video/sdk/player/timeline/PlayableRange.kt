package com.amazon.video.sdk.player.timeline

/**
 * Range of positions that can be played, in [unit]; null ends are not known yet.
 */
interface PlayableRange {
    val unit: TimeUnit

    val start: Long?

    val end: Long?
}
