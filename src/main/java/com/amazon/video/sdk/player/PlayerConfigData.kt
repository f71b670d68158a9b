/*
 * Holds the context, overlay layout, optional features and extra options that a player
 * configuration exposes.
 */
package com.amazon.video.sdk.player

import android.content.Context
import android.widget.RelativeLayout

/**
 * Java callers may omit additionalConfigs, which then defaults to a new AdditionalPlayerConfigs.
 */
data class PlayerConfigData @JvmOverloads constructor(
    override val context: Context,
    override val overlayView: RelativeLayout,
    override val features: FeatureConfigs?,
    override val additionalConfigs: AdditionalPlayerConfigs = AdditionalPlayerConfigs()
) : PlayerConfig
