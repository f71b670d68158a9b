package com.amazon.video.sdk.stream

import java.util.Locale

/**
 * List of Audio types supported by Atv Player
 */
enum class AudioType {
    Commentary,
    Descriptive,
    Dialog,
    ;

    companion object {
        /**
         * Matching is case-insensitive with a fixed locale; null and unknown subtypes map to
         * Dialog.
         */
        internal fun from(value: String?): AudioType = when (value?.lowercase(Locale.US) ?: "") {
            "commentary" -> Commentary
            "descriptive" -> Descriptive
            "dialog" -> Dialog
            // For unsupported subtype default to dialog
            else -> Dialog
        }
    }
}
