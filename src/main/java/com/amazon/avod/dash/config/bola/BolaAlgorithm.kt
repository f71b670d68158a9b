/*
 * Names the two BOLA variants used for ABR and resolves a configured name string to one of them,
 * falling back to the dynamic variant.
 */
package com.amazon.avod.dash.config.bola

import com.amazon.avod.util.DLog

/**
 * The BOLA algorithm being used for ABR
 */
enum class BolaAlgorithm {
    STATIC_TRADE_OFF_FACTOR,
    DYNAMIC_TRADE_OFF_FACTOR;

    companion object {
        /**
         * The match is exact and case-sensitive, so an empty, misspelled or lowercase name such as
         * "static_trade_off_factor" returns DYNAMIC_TRADE_OFF_FACTOR.
         */
        fun validateNameWithDefault(enumName: String): BolaAlgorithm {
            for (trackChangeType in values()) {
                if (trackChangeType.name == enumName) {
                    DLog.logf("BolaAlgorithm lookup returning ${trackChangeType.name}")
                    return trackChangeType
                }
            }
            DLog.logf("BolaAlgorithm lookup returning default")
            return DYNAMIC_TRADE_OFF_FACTOR
        }
    }
}
