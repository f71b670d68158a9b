package com.amazon.video.sdk.stream

import android.graphics.Color

// Maps each timed text color to its ARGB value.
enum class TimedTextColorMapping(internal val color: Int) {
    BLACK(Color.BLACK),
    WHITE(Color.WHITE),
    RED(Color.RED),
    GREEN(Color.GREEN),
    YELLOW(Color.YELLOW),
    MAGENTA(Color.MAGENTA),
    CYAN(Color.CYAN),
    BLUE(Color.BLUE)
}
