/*
 * Defines four timed text types and a case-insensitive parser that turns a string into one of
 * them.
 */
package com.amazon.video.sdk.stream

/**
 * TimedText types that can be on the content
 */
enum class TimedTextType {
    Caption,
    SDH,
    Subtitle,
    Mandatory;
    companion object {
        internal fun from(value: String?) : TimedTextType {
            // Null, empty or unknown strings, such as "closed", yield Caption rather than an
            // error.
            return when (value?.toLowerCase() ?: "") {
                "subtitle" -> Subtitle
                "mandatory" -> Mandatory
                "sdh" -> SDH
                "caption" -> Caption
                else -> Caption
            }
        }
    }
}
