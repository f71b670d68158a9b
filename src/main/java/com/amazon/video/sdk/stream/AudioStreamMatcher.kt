package com.amazon.video.sdk.stream

/**
 * AudioStreamMatcher describes a preference of a user for an audio stream.
 */
data class AudioStreamMatcher(
    override val language: String,
    val subType: AudioType = AudioType.Dialog,
) : StreamMatcher
