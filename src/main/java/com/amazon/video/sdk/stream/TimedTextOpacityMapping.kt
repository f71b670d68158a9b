package com.amazon.video.sdk.stream

// Maps each timed text opacity to a view alpha.
enum class TimedTextOpacityMapping(internal val opacity: Float) {
    SEMITRANSPARENT(0.5f),
    NORMAL(1.0f)
}
