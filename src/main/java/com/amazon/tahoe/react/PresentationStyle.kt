package com.amazon.tahoe.react

import com.amazon.tahoe.react.utils.getStringOrDefault
import com.facebook.react.bridge.ReadableMap

/**
 * Defines how a notification should be presented to the user.
 */
enum class PresentationStyle {

    BOTTOM_SHEET,

    INTERSTITIAL,

    INTERSTITIAL_SETTINGS,

    PUSH;

    companion object {
        private const val PRESENTATION_STYLE_KEY = "presentationStyle"

        /**
         * Parses a [ReadableMap] and returns its presentation style. If the input is null, the
         * default value of [PUSH] is returned instead.
         */
        fun parse(jsNotification: ReadableMap?): PresentationStyle {
            // Matching ignores case, so "bottomsheet" and "BOTTOMSHEET" both give BOTTOM_SHEET. A
            // missing key becomes "Push", and any unrecognised value also falls back to PUSH.
            val presentationStyle = jsNotification?.getStringOrDefault(PRESENTATION_STYLE_KEY, "Push")?.lowercase()
            return when (presentationStyle) {
                "BottomSheet".lowercase() -> BOTTOM_SHEET
                "Interstitial".lowercase() -> INTERSTITIAL
                "InterstitialSettings".lowercase() -> INTERSTITIAL_SETTINGS
                else -> PUSH
            }
        }
    }
}
