package com.amazon.video.sdk.stream

/**
 * Opacity of timed text.
 */
enum class TimedTextOpacity {
    SEMITRANSPARENT,
    NORMAL,
}
