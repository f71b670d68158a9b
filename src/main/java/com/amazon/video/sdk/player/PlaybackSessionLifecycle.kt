package com.amazon.video.sdk.player

import com.amazon.avod.media.playback.VideoPresentation

/**
 * Representational Play Session Lifecycle, that is returned by Player implementation
 */
interface PlaybackSessionLifecycle
{
    /**
     * When content is prepared and ready for rendering
     */
    fun onPrepared(videoPresentation: VideoPresentation)

    /**
     * When player is done and lifecycle termination framework lifecycle callback is executed
     */
    fun onTerminate()
}
