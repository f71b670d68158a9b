package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * Metadata of the video being streamed
 *
 * @property episodeNumber The episode number of the video being streamed.
 * @property seasonNumber The season number of the video being streamed.
 * @property title The title of the video being streamed.
 * @property type The type of the video being streamed. [VideoType]
 */
data class VideoMetadata(
    val episodeNumber: Int?,
    val seasonNumber: Int?,
    val title: String?,
    val type: VideoType?
)
