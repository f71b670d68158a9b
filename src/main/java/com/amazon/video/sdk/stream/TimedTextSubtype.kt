/*
 * Defines the three timed text subtypes and a case-insensitive parser that turns a string into one
 * of them.
 */
package com.amazon.video.sdk.stream

/**
 * Commentary, Descriptive, Dialog subtypes
 */
enum class TimedTextSubtype {
    Commentary,
    Descriptive,
    Dialog;

    companion object {
        internal fun from(value: String?) : TimedTextSubtype {
            // Null, empty or unknown input, such as "forced", yields Dialog.
            return when (value?.toLowerCase() ?: "") {
                "descriptive" -> Descriptive
                "dialog" -> Dialog
                "commentary" -> Commentary
                else -> Dialog
            }
        }
    }
}
