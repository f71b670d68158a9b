package com.amazon.video.sdk

import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.player.PlayerConfig

/**
 * This is the main class which should be used
 */
interface PlayerSdk {

    fun getVersion(): String

    val sdkConfig: PlayerSdkConfig

    fun getFeatures(): List<PlayerSdkFeature>

    /**
     * Takes a PlayerConfig on each call, unlike localContentManagerFeature, which takes no
     * arguments.
     */
    fun getPlayerFeature(config: PlayerConfig): Player

    fun getLocalContentManagerFeature(): LocalContentManager
}
