/*
 * Immutable value holder implementing AudioStream, compared and hashed by all four fields.
 */
package com.amazon.video.sdk.stream

internal data class AudioStreamData(
    override val id: String,
    override val language: String,
    override val type: AudioType?,
    override val matcher: AudioStreamMatcher
) : AudioStream
