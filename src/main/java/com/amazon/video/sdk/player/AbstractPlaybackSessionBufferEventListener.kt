/*
 * Provides one shared PlaybackSessionBufferEventListener whose buffer start, progress and end
 * callbacks all ignore their input, so buffering events can be accepted without being handled.
 */
package com.amazon.video.sdk.player

import com.amazon.avod.playback.PlaybackBufferEventType
import com.amazon.avod.playback.PlaybackEventContext
import com.amazon.avod.playback.PlaybackSessionBufferEventListener

/**
 * No-op implementation of [PlaybackSessionBufferEventListener]
 */
object AbstractPlaybackSessionBufferEventListener : PlaybackSessionBufferEventListener
{
    override fun onBufferEnd(
        type: PlaybackBufferEventType?,
        playbackEventContext: PlaybackEventContext?
    )
    {
    }

    // The percent value is dropped without any check, so any value is accepted.
    override fun onBufferProgress(percent: Float)
    {
    }

    override fun onBufferStart(
        type: PlaybackBufferEventType?,
        playbackEventContext: PlaybackEventContext?,
        bufferingAnalysis: String?
    )
    {
    }
}
