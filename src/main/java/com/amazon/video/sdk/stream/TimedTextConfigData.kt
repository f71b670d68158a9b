package com.amazon.video.sdk.stream

/**
 * Timed text config; every property falls back to a default when not given
 */
public data class TimedTextConfigData(
    override val textColor: TimedTextColor = TimedTextColor.WHITE,
    override val textOpacity: TimedTextOpacity = TimedTextOpacity.NORMAL,
    override val fontSize: TimedTextFontSize = TimedTextFontSize.MEDIUM,
    override val characterEdgeType: TimedTextCharacterEdgeType = TimedTextCharacterEdgeType.NONE,
    override val fontStyle: TimedTextFontStyle = TimedTextFontStyle.DEFAULT,
    override val textBackgroundColor: TimedTextColor = TimedTextColor.BLACK,
    override val textWindowColor: TimedTextColor = TimedTextColor.BLACK,
    override val textTransitionMode: TimedTextTransitionMode = TimedTextTransitionMode.NONE,
) : TimedTextConfig
