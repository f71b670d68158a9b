package com.amazon.avod.content.dash.quality.heuristic

import java.util.Locale

/**
 * The bitrate selection algorithms of the heuristics engine. The native engine receives the
 * ordinal, so the order of the constants matters.
 */
enum class HeuristicAlgorithm {
    MAGNITUDE,
    BOLA_V1,
    SHORT_BUFFER,
    LEGACY_SBH;

    companion object {
        /**
         * The algorithm named by the config identifier (any case). A missing or unknown identifier
         * selects MAGNITUDE, for live and on-demand content alike.
         */
        @JvmStatic
        fun lookupHeuristicAlgorithm(identifier: String?, isLive: Boolean): HeuristicAlgorithm {
            val name = identifier?.trim()?.uppercase(Locale.US) ?: return MAGNITUDE
            return values().firstOrNull { it.name == name } ?: MAGNITUDE
        }
    }
}
