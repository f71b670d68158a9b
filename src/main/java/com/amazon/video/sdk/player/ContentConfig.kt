package com.amazon.video.sdk.player

/**
 * Content Config
 */
interface ContentConfig
{
    /**
     * Title iD for the video content.
     */
    val titleId: String

    /**
     * Playback token for the video content.
     */
    val playbackToken: String

    /**
     * While start content, starting position.
     * While load content, shifting position
     */
    val position: Long?

    /**
     * The type of content (optional); defaults to [VideoType.VOD]
     */
    val videoType: VideoType

    /**
     * The Live Lookback Duration in seconds that seekBar can be moved while viewing a Live stream.
     */
    val liveLookbackSec: Long?
}
