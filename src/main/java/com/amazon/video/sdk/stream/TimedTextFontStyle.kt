package com.amazon.video.sdk.stream

/**
 * Font of timed text.
 */
enum class TimedTextFontStyle {
    DEFAULT,
}
