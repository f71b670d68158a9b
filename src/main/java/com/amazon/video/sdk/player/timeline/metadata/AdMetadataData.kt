/*
 * Immutable AdMetadata value; by default the countdown timer shows and every optional field is
 * null.
 */
package com.amazon.video.sdk.player.timeline.metadata

data class AdMetadataData(
    override val showCountdownTimer: Boolean = true,
    override val skipOffset: Long? = null,
    override val showSkipCountdownTimer: Boolean? = null,
    override val clickThroughUri: String? = null
) : AdMetadata
