package com.amazon.avod.content.smoothstream.quality

import amazon.android.config.ConfigType
import amazon.android.config.ConfigurationValue
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import com.amazon.avod.media.framework.config.TimeConfigurationValue
import java.util.concurrent.TimeUnit

/**
 * Configuration settings for High frame rate quality level capping feature.
 */
object HighFrameRateQualityConfig : MediaConfigBase() {
    /**
     * Clamp video bitrate to 50 Mbps.
     */
    const val MAX_VIDEO_BITRATE_BPS = 50000000

    /**
     * Minimum renderer FPS to be considered high performing.
     */
    val minimumFrameRateRendererPerformanceEvaluation: Float = newFloatConfigValue(
            "playback_minimumFrameRateRendererPerformanceEvaluation", 10f, ConfigType.SERVER).value

    /**
     * Frame rate from which content is treated as high frame rate.
     */
    val highFrameRateThreshold: Float = newFloatConfigValue(
            "playback_highFrameRateThreshold", 45f, ConfigType.SERVER).value

    /**
     * Flag to determine whether HFR capping should be applied for Live content if media metadata
     * contains high frame rate streams.
     */
    val shouldApplyHFRCappingLive: Boolean = newBooleanConfigValue(
            "playback_shouldApplyHFRCappingLive", true, ConfigType.SERVER).value

    /**
     * Flag to determine whether HFR capping should be applied for Non-Live content if media metadata
     * contains high frame rate streams.
     */
    val shouldApplyHFRCappingNonLive: Boolean = newBooleanConfigValue(
            "playback_shouldApplyHFRCappingNonLive", false, ConfigType.SERVER).value

    /**
     * Flag to determine whether the dynamically computed HFR quality cap should be applied.
     */
    val shouldApplyDynamicQualityCap: Boolean = newBooleanConfigValue(
            "playback_shouldApplyDynamicQualityCap", false, ConfigType.SERVER).value

    /**
     * Enable/disable HFR media performance evaluation.
     */
    val isHFRPerformanceEvaluatorEnabled: Boolean = newBooleanConfigValue(
            "playback_isHFRPerformanceEvaluatorEnabled", false, ConfigType.SERVER).value

    /**
     * Enable/disable tracking of burst drop frames.
     */
    val shouldTrackFrameDropBurst: Boolean = newBooleanConfigValue(
            "playback_shouldTrackFrameDropBurst", true, ConfigType.SERVER).value

    /**
     * Configure the duration for which the burst frame drop rate is tracked.
     */
    val burstFrameDropWindowLength: TimeSpan = newTimeConfigurationValue(
            "playback_burstFrameDropWindowLengthMillis", TimeSpan.fromSeconds(30.0), TimeUnit.MILLISECONDS,
            ConfigType.SERVER).value

    /**
     * Configure the frame count threshold of burst frame errors within the burst window to be considered as high
     * performing.
     */
    val burstFrameDropWindowThreshold: Int = newIntConfigValue(
            "playback_burstFrameDropWindowThreshold", 3, ConfigType.SERVER).value

    /**
     * Configure the percentage of dropped frames within a burst frame drop window to be considered as high
     * performing.
     */
    val burstFrameDropDetectionPercentage: Float = newFloatConfigValue(
            "playback_burstFrameDropDetectionPercentage", 30f, ConfigType.SERVER).value

    /**
     * Enable/disable tracking of continual drop frames.
     */
    val shouldTrackFrameDropContinual: Boolean = newBooleanConfigValue(
            "playback_shouldTrackFrameDropContinual", true, ConfigType.SERVER).value

    /**
     * Configure the duration for which the continual frame drop rate is tracked.
     */
    val continualFrameDropWindowLength: TimeSpan = newTimeConfigurationValue(
            "playback_continualFrameDropWindowLengthMillis", TimeSpan.fromSeconds(30.0), TimeUnit.MILLISECONDS,
            ConfigType.SERVER).value

    /**
     * Configure the frame count threshold of continual frame errors within the continual window to be considered as
     * low performing.
     */
    val continualFrameDropWindowThreshold: Int = newIntConfigValue(
            "playback_continualFrameDropWindowThreshold", 10, ConfigType.SERVER).value

    /**
     * Configure the percentage of dropped frames within a continual frame drop window to be considered as low
     * performing.
     */
    val continualFrameDropDetectionPercentage: Float = newFloatConfigValue(
            "playback_continualFrameDropDetectionPercentage", 5f, ConfigType.SERVER).value

    /**
     * Static Clamp on bitrate for AVC HFR content.
     */
    val avcHfrStaticStreamingBitrateCap: Int = newIntConfigValue(
            "playback_avcHfrStreamingBitrateCap_static", MAX_VIDEO_BITRATE_BPS, ConfigType.SERVER).value

    /**
     * Static Clamp on bitrate for HEVC HFR content.
     */
    val hevcHfrStaticStreamingBitrateCap: Int = newIntConfigValue(
            "playback_hevcHfrStreamingBitrateCap_static", MAX_VIDEO_BITRATE_BPS, ConfigType.SERVER).value

    /**
     * Config variable to hold bitrate cap for AVC HFR content.
     * This is internal and will be controlled on the client.
     */
    val avcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> = newIntConfigValue(
            "playback_avcHfrStreamingBitrateCap_dynamic", MAX_VIDEO_BITRATE_BPS, ConfigType.INTERNAL)

    /**
     * Config variable to hold bitrate cap for HEVC HFR content.
     * This is internal and will be controlled on the client.
     */
    val hevcHfrDynamicStreamingBitrateCap: ConfigurationValue<Int> = newIntConfigValue(
            "playback_hevcHfrStreamingBitrateCap_dynamic", MAX_VIDEO_BITRATE_BPS, ConfigType.INTERNAL)

    /**
     * Static Clamp on quality of AVC High frame rate content.
     */
    val avcHfrStaticStreamingResolutionCap: String = newStringConfigValue(
            "playback_avcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Static Clamp on quality of HEVC High frame rate content.
     */
    val hevcHfrStaticStreamingResolutionCap: String = newStringConfigValue(
            "playback_hevcHfrStreamingResolutionCap_static", "ULTRA_HD", ConfigType.SERVER).value

    /**
     * Config variable to hold quality level cap for AVC HFR content.
     * This is internal and will be controlled on the client.
     */
    val avcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> = newStringConfigValue(
            "playback_avcHfrStreamingResolutionCap_dynamic", "ULTRA_HD", ConfigType.INTERNAL)

    /**
     * Config variable to hold quality level cap for HEVC HFR content.
     * This is internal and will be controlled on the client.
     */
    val hevcHfrDynamicStreamingResolutionCap: ConfigurationValue<String> = newStringConfigValue(
            "playback_hevcHfrStreamingResolutionCap_dynamic", "ULTRA_HD", ConfigType.INTERNAL)

    /**
     * Flag to allow SD quality fallback on HFR max video quality exception.
     */
    val isSDHighFrameRateFallbackAllowed: Boolean = newBooleanConfigValue(
            "playback_isSDHighFrameRateFallbackAllowed", false, ConfigType.SERVER).value

    /**
     * Flag to report all dropped frames an anomaly.
     */
    val shouldReportAllFrameDropAnomalies: Boolean = newBooleanConfigValue(
            "playback_shouldReportAllFrameDropAnomalies", true, ConfigType.SERVER).value

    /**
     * Enable/disable restart of player if HFR content performance anomaly occurs.
     */
    val isPlayerRestartOnHFRPerformanceAnomalyEnabled: Boolean = newBooleanConfigValue(
            "playback_isPlayerRestartOnHFRPerformanceAnomalyEnabled", true, ConfigType.SERVER).value

    /**
     * Flag to restart the player when HFR dynamic capping is applied.
     */
    val shouldRestartPlayerOnHFRDynamicCapping: Boolean = newBooleanConfigValue(
            "playback_shouldRestartPlayerOnHFRDynamicCapping", true, ConfigType.SERVER).value

    /**
     * Config variable to allow HFR playback or not based on device performance results.
     * This is set to true by default. This is an Internal config.
     */
    val isHFRPlaybackAllowedByPerfEvaluator: ConfigurationValue<Boolean> = newBooleanConfigValue(
            "playback_isHFRPlaybackAllowedByPerfEvaluator", true, ConfigType.INTERNAL)

    /**
     * Server-controlled clear state value.
     */
    val clearStateConfig: String = newStringConfigValue(
            "highFrameRateQualityConfig_clearStateConfig", "TRY_0", ConfigType.SERVER).value

    /**
     * Internally maintained clear state value.
     */
    val clearStateInternalConfig: ConfigurationValue<String> = newStringConfigValue(
            "highFrameRateQualityConfig_clearStateInternalConfig", "NA", ConfigType.INTERNAL)
}
