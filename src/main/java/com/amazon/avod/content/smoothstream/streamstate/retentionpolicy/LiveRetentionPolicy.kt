package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig
import com.amazon.avod.experiments.MobileWeblab
import com.amazon.avod.experiments.WeblabTreatment

/**
 * The retention policy a live stream uses, picked by the live sliding-window weblab: T1 the dynamic
 * duration window, T2 the ascending live edge window, otherwise (control, or no weblab) the plain
 * sliding window.
 */
enum class LiveRetentionPolicy {
    SLIDING_WINDOW,
    DYNAMIC_DURATION_SLIDING_WINDOW,
    ASCENDING_LIVE_EDGE_SLIDING_WINDOW;

    companion object {
        fun getLiveRetentionPolicy(
            config: SmoothStreamingPlaybackConfig,
            slidingWindowWeblab: MobileWeblab?
        ): LiveRetentionPolicy {
            return when (slidingWindowWeblab?.currentTreatment) {
                WeblabTreatment.T1 -> DYNAMIC_DURATION_SLIDING_WINDOW
                WeblabTreatment.T2 -> ASCENDING_LIVE_EDGE_SLIDING_WINDOW
                else -> SLIDING_WINDOW
            }
        }
    }
}
