package com.amazon.video.sdk.stream

/**
 * Kinds of streams in a title.
 */
enum class StreamType {
    Audio,
    Video,
    TimedText,
}
