package com.amazon.video.sdk.stream

// Maps each timed text size to a factor of the base text size.
enum class TimedTextFontSizeMapping(internal val size: Float) {
    SMALL(0.75f),
    MEDIUM(1.0f),
    LARGE(1.25f),
    EXTRALARGE(1.5f)
}
