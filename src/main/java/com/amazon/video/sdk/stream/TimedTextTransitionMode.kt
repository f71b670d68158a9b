package com.amazon.video.sdk.stream

/**
 * How a new line of timed text appears.
 */
enum class TimedTextTransitionMode {
    NONE,
    PAINT_ON,
}
