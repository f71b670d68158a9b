package com.amazon.video.sdk.stream

/**
 * Public interface for Audio Stream.
 */
interface AudioStream : Stream {
    val language: String
    /**
     * Nullable, but streams built by AudioStreamGroupImpl always get a type.
     */
    val type: AudioType?
    val matcher: AudioStreamMatcher
}
