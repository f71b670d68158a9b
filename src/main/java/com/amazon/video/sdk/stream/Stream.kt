package com.amazon.video.sdk.stream

/**
 * A selectable stream (audio, video or timed text) of the loaded content.
 */
interface Stream {
    val id: String
}

/**
 * The streams of one [StreamType] and the one active now.
 */
interface StreamGroup<T : Stream> {
    val type: StreamType

    val activeStream: T

    val streams: List<T>
}
