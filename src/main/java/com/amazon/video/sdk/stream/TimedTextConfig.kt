/*
 * Groups the chosen color, opacity, size, character edge, font and transition of timed text; text,
 * background and window colors share TimedTextColor.
 */
package com.amazon.video.sdk.stream

/**
 * How timed text (subtitles, captions) is drawn.
 */
interface TimedTextConfig {
    val textColor: TimedTextColor
    val textOpacity: TimedTextOpacity
    val fontSize: TimedTextFontSize
    val characterEdgeType: TimedTextCharacterEdgeType
    val fontStyle: TimedTextFontStyle
    val textBackgroundColor: TimedTextColor
    val textWindowColor: TimedTextColor
    val textTransitionMode: TimedTextTransitionMode
}
