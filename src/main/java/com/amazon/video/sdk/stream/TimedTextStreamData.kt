/*
 * Immutable value holding one timed text stream's metadata; data-class equality compares all five
 * properties.
 */
package com.amazon.video.sdk.stream

public data class TimedTextStreamData(
    override val id: String,
    override val language: String,
    override val type: TimedTextType?,
    override val subtype: TimedTextSubtype?,
    override val matcher: TimedTextStreamMatcher,
) : TimedTextStream
