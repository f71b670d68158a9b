package com.amazon.video.sdk.player

/**
 * Config that declares properties of app/partner provided configuration variables for [PlayerSDK]
 * to use
 *
 * @see PlayerConfig
 */
data class AdditionalPlayerConfigs(
    /**
     * The system UI flags are required for immersive mode
     *
     * @see [View.setSystemUiVisibility]
     */
    val systemUiFlags: Int = -1
)
