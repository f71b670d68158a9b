package com.amazon.video.sdk.player

/**
 * Volume of the player, from 0.0 (silent) to 1.0 (full), and its mute state.
 */
interface VolumeFeature : PlayerFeature {
    var volume: Float

    var muted: Boolean
}
