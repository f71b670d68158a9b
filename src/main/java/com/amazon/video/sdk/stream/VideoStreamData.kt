/*
 * Holds a video stream's id, with equality and copy from the data class.
 */
package com.amazon.video.sdk.stream

data class VideoStreamData(override val id: VideoStreamId = "")
    : VideoStream
