package com.amazon.video.sdk.player

/**
 * Object that contains content configuration information
 */
data class ContentConfigData @JvmOverloads constructor(
    override val playbackToken: String,
    override val titleId: String,
    override val position: Long?,
    override val videoType: VideoType = VideoType.VOD,
    override val liveLookbackSec: Long? = null
) : ContentConfig
