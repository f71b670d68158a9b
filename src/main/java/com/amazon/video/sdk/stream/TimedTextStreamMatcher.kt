package com.amazon.video.sdk.stream

/**
 * StreamMatcher that can be used against a TimedTextStream to match by the stream language
 * and subtype.
 */
data class TimedTextStreamMatcher(
    override val language: String,
    val subType: TimedTextSubtype = TimedTextSubtype.Dialog) : StreamMatcher
