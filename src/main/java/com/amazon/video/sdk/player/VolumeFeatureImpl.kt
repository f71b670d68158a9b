package com.amazon.video.sdk.player

import com.amazon.avod.playback.PlaybackExperienceController

/**
 * Controls the Volume of the current video playback.
 */
open class VolumeFeatureImpl : VolumeFeature {
    private var innerPlaybackExperienceController: PlaybackExperienceController? = null

    companion object {
        const val ZERO_GAIN = 0f
        const val UNITY_GAIN = 1f
    }
    /**
     * Kept without a controller, so a controller attached later receives the last requested level.
     */
    private var innerVolume = UNITY_GAIN

    /**
     * Sets the PlaybackExperienceController to use and applies the current volume to it
     */
    fun setPlaybackExperienceController(
        playbackExperienceController: PlaybackExperienceController?
    ) {
        // A null controller only makes scaleVolume a no-op; the stored volume is kept.
        this.innerPlaybackExperienceController = playbackExperienceController
        scaleVolume(innerVolume)
    }
    /**
     * Volume of the current video player. Values are clamped to the range from 0.0f
     * to 1.0f.
     */
    override var volume: Float
        get() = innerVolume
        set(value) {
            // For example, 1.5f is stored as 1.0f and -0.2f as 0.0f.
            innerVolume = value.coerceIn(ZERO_GAIN, UNITY_GAIN)
            scaleVolume(innerVolume)
        }

    /**
     * Mute state of the current video player.
     */
    override var muted: Boolean
        get() = volume == ZERO_GAIN
        set(isMuted) {
            // Unmuting restores full gain, not the volume set before muting. The getter also
            // reports muted whenever volume was set to 0.
            innerVolume = if (isMuted) ZERO_GAIN else UNITY_GAIN
            scaleVolume(innerVolume)
        }

    /**
     * Clamps again, so the controller only ever receives values from 0.0 to 1.0.
     */
    private fun scaleVolume(value: Float) {
        innerPlaybackExperienceController
            ?.scaleVolume(value.coerceIn(ZERO_GAIN, UNITY_GAIN))
    }
}
