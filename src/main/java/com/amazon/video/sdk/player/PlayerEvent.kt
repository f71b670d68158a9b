package com.amazon.video.sdk.player

import com.amazon.video.sdk.player.error.PlaybackError
import com.amazon.video.sdk.player.timeline.TimeData
import com.amazon.video.sdk.player.timeline.Timeline

/**
 * Sealed, so when expressions over events can be exhaustive without else; any new subtype must be
 * handled there.
 */
sealed class PlayerEvent {

    data class ContentStateChange(val contentState: ContentState) : PlayerEvent()
    data class PlaybackStateChange(val playbackState: PlaybackState) : PlayerEvent()
    data class TimeDataChange(val timeData: TimeData) : PlayerEvent()

    data class TimelineChange(val timeline: Timeline) : PlayerEvent()

    /**
     * Carries no data, so one shared instance serves every emission.
     */
    object TimelineEnded : PlayerEvent()

    /**
     * Signals that there is an error preventing the currently loaded content from playing
     */
    data class ContentError(val playbackError: PlaybackError) : PlayerEvent()

    /**
     * Signals that there is a player error.
     */
    data class PlayerError(val playbackError: PlaybackError) : PlayerEvent()

}
