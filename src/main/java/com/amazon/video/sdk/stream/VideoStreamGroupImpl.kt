/*
 * Video stream group holding one default stream, created at construction and never replaced.
 */
package com.amazon.video.sdk.stream

import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.video.sdk.player.PlaybackSessionLifecycle

class VideoStreamGroupImpl : VideoStreamGroup, PlaybackSessionLifecycle {
    override val type: StreamType = StreamType.Video
    override val activeStream: VideoStream = VideoStreamData()
    /**
     * The list wraps the same instance as activeStream, and neither lifecycle callback changes it.
     */
    override val streams: List<VideoStream> = listOf(activeStream)
    override fun onPrepared(videoPresentation: VideoPresentation) { }
    override fun onTerminate() { }
}
