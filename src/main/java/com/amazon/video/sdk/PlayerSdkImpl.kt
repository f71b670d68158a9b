/*
 * Creates SDK features on request by looking up a factory lambda for each PlayerSdkFeature and
 * passing it an untyped config. Each factory checks the config's type and throws
 * IllegalArgumentException on a mismatch. It then configures the shared MediaSystem singleton
 * before building the feature object. The Player factory installs audio track preferences first,
 * and the LocalContentManager factory sets the cache size first. initialize() runs
 * PlayerApplicationInitializer with the version string, logs how long that took and returns this
 * so calls can be chained.
 */
package com.amazon.video.sdk

import com.amazon.avod.media.MediaSystem
import com.amazon.avod.playback.core.PlaybackIdentity
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.content.LocalContentManager
import com.amazon.video.sdk.content.LocalContentManagerConfig
import com.amazon.video.sdk.content.LocalContentManagerImpl
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.player.PlayerConfig
import com.amazon.video.sdk.player.PlayerImpl
import com.google.common.base.Stopwatch
import java.util.concurrent.TimeUnit

class PlayerSdkImpl(override val sdkConfig: PlayerSdkConfig) : PlayerSdk {

    /**
     * Every call builds a new PlayerImpl, after setting the global audio track preferences from
     * this config.
     */
    private val playerFeatureFunction = { config: Any? ->
        if (config is PlayerConfig) {
            setClientStreamPreferences(config)
            val mediaSystem = MediaSystem.getInstance()
            PlayerImpl(
                config,
                videoPresentationFactory = mediaSystem.videoPresentationFactory
            )
        } else {
            throw IllegalArgumentException("$config is wrong type for Player feature")
        }
    }

    private val localContentFeatureFunction: (Any?) -> Feature = { config: Any? ->
        if (config is LocalContentManagerConfig) {
            // Converts the byte allocation to kilobytes, so 2,097,152 bytes becomes a 2048 KB
            // cache limit; this global setting changes before the manager is built.
            MediaSystem.getInstance().clientCacheConfig.setMaxCacheSizeInKb(config.allocationBytes / 1024)
            LocalContentManagerImpl(
                config,
                MediaSystem.getInstance().videoCacheManager,
                PlaybackIdentity.getInstance().householdInfo.currentUser.get()
            )
        } else {
            throw IllegalArgumentException("$config is wrong type for LocalContentManager feature")
        }
    }

    /**
     * Keys here must match getFeatures(), since getFeature checks only that list before calling
     * getValue, which throws for a missing key.
     */
    private val featureCallableFunctionMap: Map<PlayerSdkFeature, (Any?) -> Feature> = mapOf(
        PlayerSdkFeature.Player to playerFeatureFunction,
        PlayerSdkFeature.LocalContentManager to localContentFeatureFunction
    )

    fun initialize(): PlayerSdk {
        val stopwatch = Stopwatch.createStarted()

        PlayerApplicationInitializer.init(sdkConfig, getVersion())

        stopwatch.stop()
        DLog.logf(
            "PlayerApplicationInitializer.init() call completed in Ms : %s",
            stopwatch.elapsed(TimeUnit.MILLISECONDS)
        )
        return this
    }

    override fun getFeatures(): List<PlayerSdkFeature> {
        return listOf(PlayerSdkFeature.Player, PlayerSdkFeature.LocalContentManager)
    }

    override fun getPlayerFeature(config: PlayerConfig): Player {
        return getFeature(PlayerSdkFeature.Player, config) as Player
    }

    override fun getLocalContentManagerFeature(): LocalContentManager {
        // Each call builds a new manager from the config held in sdkConfig, so repeated calls do
        // not share one instance.
        return getFeature(PlayerSdkFeature.LocalContentManager, sdkConfig.localContentManagerConfig) as LocalContentManager
    }

    fun getFeature(feature: PlayerSdkFeature, config: Any?): Feature? {
        if (feature !in getFeatures()) {
            throw NotImplementedError("$feature is not implemented")
        }
        return featureCallableFunctionMap.getValue(feature).invoke(config)
    }

    private fun setClientStreamPreferences(playerConfig: PlayerConfig) {
        val preferences = ArrayList<AudioTrackPreference>()
        // If features, stream or preferredAudioStreams is null, an empty list is still passed to
        // setAudioTrackPreferences.
        playerConfig.features?.stream?.preferredAudioStreams?.forEach { streamMatcher ->
            preferences.add(AudioTrackPreference(streamMatcher.language, streamMatcher.subType.toString(), null))
        }
        MediaSystem.getInstance().clientStreamPreferences.setAudioTrackPreferences(preferences)
    }

    override fun getVersion(): String {
        return "1.0"
    }
}
