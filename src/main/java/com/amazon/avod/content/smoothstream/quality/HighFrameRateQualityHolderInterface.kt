package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution

/**
 * The caps, thresholds and switches of the high-frame-rate quality feature, and the per-codec
 * (by FourCC) bitrate and resolution caps that playback applies and updates.
 */
interface HighFrameRateQualityHolderInterface {
    val minimumFrameRateRendererPerformanceEvaluation: Float
    val isHFRPerformanceEvaluatorEnabled: Boolean
    val shouldApplyDynamicQualityCap: Boolean
    val shouldApplyHFRCappingLive: Boolean
    val shouldApplyHFRCappingNonLive: Boolean
    val shouldTrackFrameDropBurst: Boolean
    val burstFrameDropWindowLength: TimeSpan
    val burstFrameDropWindowThreshold: Int
    val burstFrameDropDetectionPercentage: Float
    val shouldTrackFrameDropContinual: Boolean
    val continualFrameDropWindowLength: TimeSpan
    val continualFrameDropWindowThreshold: Int
    val continualFrameDropDetectionPercentage: Float
    val isSDHighFrameRateFallbackAllowed: Boolean
    val shouldReportAllFrameDropAnomalies: Boolean
    val isPlayerRestartOnHFRPerformanceAnomalyEnabled: Boolean
    val shouldRestartPlayerOnHFRDynamicCapping: Boolean

    /** Bitrate to resolution of the AVC (H.264) qualities of the current title. */
    val avcBitrateResolutionMap: MutableMap<Int, VideoResolution>

    /** Bitrate to resolution of the HEVC (H.265) qualities of the current title. */
    val hevcBitrateResolutionMap: MutableMap<Int, VideoResolution>

    /** @return the bitrate cap for the codec, or null when there is none. */
    fun getBitrateCap(fourCC: String): Int?

    fun getStaticResolutionCap(fourCC: String): VideoResolution.ResolutionBand

    fun getDynamicResolutionCap(fourCC: String): VideoResolution.ResolutionBand

    fun addBitrateResolutionMapping(bitrate: Int, width: Int, height: Int, fourCC: String)

    fun clearBitrateResolutionMapping()

    fun updateBitrateCap(bitrateCap: Int, fourCC: String)

    fun updateResolutionCap(resolutionCap: String, fourCC: String)

    /** @return whether content at this frame rate counts as high frame rate. */
    fun isHighFrameRate(givenFrameRate: Float): Boolean

    fun registerBitrateCappingUpdateListener(listener: QualityCappingUpdateListener)

    /** Tells every registered listener that a cap changed. */
    fun broadcastBitrateCappingUpdate()

    fun clearBitrateCappingUpdateListenersList()

    /** Turns high-frame-rate playback off after the player performed poorly with it. */
    fun disableHFRPlaybackForPerfIssues()

    fun isHFRPlaybackAllowedByPerfEvaluator(): Boolean
}
