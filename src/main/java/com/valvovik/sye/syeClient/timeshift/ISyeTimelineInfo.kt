package com.valvovik.sye.syeClient.timeshift

import com.valvovik.sye.syeClient.generated.enums.PlaybackType

/**
 * Where playback is on the channel's timeline, in UTC milliseconds.
 */
interface ISyeTimelineInfo {
    val playbackType: PlaybackType
    val currentPosUtcMillis: Long
    val livePosUtcMillis: Long
    val showTimeline: Boolean
}
