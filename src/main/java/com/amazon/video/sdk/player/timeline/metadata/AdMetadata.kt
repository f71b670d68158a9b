/*
 * Declares ad playback metadata: countdown timer flags, skip offset and click-through URI.
 */
package com.amazon.video.sdk.player.timeline.metadata

interface AdMetadata : ContentMetadata {
    val showCountdownTimer: Boolean
    val showSkipCountdownTimer: Boolean?
    val skipOffset: Long?
    val clickThroughUri: String?
}
