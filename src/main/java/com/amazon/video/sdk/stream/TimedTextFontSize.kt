package com.amazon.video.sdk.stream

/**
 * Sizes of timed text.
 */
enum class TimedTextFontSize {
    SMALL,
    MEDIUM,
    LARGE,
    EXTRALARGE,
}
