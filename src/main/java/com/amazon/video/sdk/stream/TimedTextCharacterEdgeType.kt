package com.amazon.video.sdk.stream

/**
 * Edge drawn around the characters of timed text.
 */
enum class TimedTextCharacterEdgeType {
    NONE,
    RAISED,
    DEPRESSED,
    UNIFORM,
    LEFT_DROP_SHADOW,
    RIGHT_DROP_SHADOW,
}
