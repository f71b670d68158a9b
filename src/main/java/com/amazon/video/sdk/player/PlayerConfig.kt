package com.amazon.video.sdk.player

import android.content.Context
import android.widget.RelativeLayout

/**
 * Config that declares properties of app/partner provided configuration variables for [PlayerSDK]
 * to use
 *
 * @see ContentConfig
 */
interface PlayerConfig
{
    /**
     * Context used by the [PlayerSDK]
     */
    val context: Context

    /**
     * Overlay view used by the [PlayerSDK]
     */
    val overlayView: RelativeLayout

    // Extra app-supplied values, such as systemUiFlags, which default to -1 when not set.
    val additionalConfigs: AdditionalPlayerConfigs

    val features: FeatureConfigs?
}
