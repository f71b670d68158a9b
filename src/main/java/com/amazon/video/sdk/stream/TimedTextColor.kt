package com.amazon.video.sdk.stream

/**
 * Colors of timed text, its background and window.
 */
enum class TimedTextColor {
    BLACK,
    WHITE,
    RED,
    GREEN,
    YELLOW,
    MAGENTA,
    CYAN,
    BLUE,
}
