package com.amazon.video.sdk.player

import com.amazon.video.sdk.player.timeline.TimeUnit

/**
 * Type of media a player may load.
 *
 * @property VOD Content that does not change from day to day.
 * @property Live Video that is viewed as it occurs.
 */
enum class VideoType(internal val timeUnit: TimeUnit) {
    /**
     * VOD positions are in content milliseconds, Live positions in epoch milliseconds.
     */
    VOD(TimeUnit.CONTENT_MILLIS),
    Live(TimeUnit.EPOCH_MILLIS);

    internal val isLive: Boolean get() = this == Live
}
