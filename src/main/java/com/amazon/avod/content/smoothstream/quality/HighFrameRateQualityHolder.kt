package com.amazon.avod.content.smoothstream.quality

import com.amazon.avod.media.ExternalFourCCMapper
import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.VideoResolution
import com.amazon.avod.media.VideoStreamType
import com.amazon.avod.util.DLog

/**
 * This class deals with the details of getting and setting all Bit rate caps, resolution caps and flags related to enabling HFR quality feature
 */
object HighFrameRateQualityHolder : HighFrameRateQualityHolderInterface {

    /**
     * Every property initialised from config below is read once, when this object is first
     * accessed, and keeps that value afterwards. Only the members read through config inside
     * methods see later updates.
     */
    private val config: HighFrameRateQualityConfig = HighFrameRateQualityConfig

    /**
     * A threshold for evaluation for low frame rate evaluation
     */

    override val minimumFrameRateRendererPerformanceEvaluation: Float = config.minimumFrameRateRendererPerformanceEvaluation

    /**
     * Enables/disables renderer performance evaluation
     */

    override val isHFRPerformanceEvaluatorEnabled: Boolean = config.isHFRPerformanceEvaluatorEnabled

    /**
     * Frames-per-second threshold to be used to validate an incoming delivery as high-framerate
     */

    private val highFrameRateThreshold: Float = config.highFrameRateThreshold

    /**
     * Enables/disables the ability to apply dynamic quality capping
     */

    override val shouldApplyDynamicQualityCap: Boolean = config.shouldApplyDynamicQualityCap

    /**
     * Enables/disables hfr capping for live stream
     */

    override val shouldApplyHFRCappingLive: Boolean = config.shouldApplyHFRCappingLive

    /**
     * Enables/disables hfr capping for non-live stream
     */

    override val shouldApplyHFRCappingNonLive: Boolean = config.shouldApplyHFRCappingNonLive

    /**
     * Enables/disables tracking for burst frame drops
     */

    override val shouldTrackFrameDropBurst: Boolean = config.shouldTrackFrameDropBurst

    /**
     * Length of the window used to detect burst frame drops
     */

    override val burstFrameDropWindowLength: TimeSpan = config.burstFrameDropWindowLength

    /**
     * OTF Frame Drop window threshold using which anomalies are detected
     */

    override val burstFrameDropWindowThreshold: Int = config.burstFrameDropWindowThreshold

    /**
     * OTF Frame Drop detection threshold using which anomalies are detected
     */

    override val burstFrameDropDetectionPercentage: Float = config.burstFrameDropDetectionPercentage

    /**
     * Enables/disables tracking for continual frame drops
     */

    override val shouldTrackFrameDropContinual: Boolean = config.shouldTrackFrameDropContinual

   /**
    * Length of the window used to detect continual frame drops
    */

    override val continualFrameDropWindowLength: TimeSpan = config.continualFrameDropWindowLength

    /**
     * OTF Continual Frame Drop window threshold using which anomalies are detected
     */

    override val continualFrameDropWindowThreshold: Int = config.continualFrameDropWindowThreshold

   /**
    * OTF Frame Drop detection threshold using which anomalies are detected
    */

    override val continualFrameDropDetectionPercentage: Float = config.continualFrameDropDetectionPercentage


    /**
     * Enables/disable using configs to control SD HF fallback behavior
     */
    override val isSDHighFrameRateFallbackAllowed: Boolean = config.isSDHighFrameRateFallbackAllowed

    /**
     * Enables/disables reporting of all frame drop anomalies
     */

    override val shouldReportAllFrameDropAnomalies: Boolean = config.shouldReportAllFrameDropAnomalies

    /**
     * This bool determines whether or not the player should be recreated once an abnormal HFR perf degradation is detected
     */

    override val isPlayerRestartOnHFRPerformanceAnomalyEnabled: Boolean = config.isPlayerRestartOnHFRPerformanceAnomalyEnabled

    /**
     * Flag to control the Player Recreate once capping is applied
     */

    override val shouldRestartPlayerOnHFRDynamicCapping: Boolean = config.shouldRestartPlayerOnHFRDynamicCapping

    private val QUALITY_CAPPING_UPDATE_LISTENERS_LIST: MutableList<QualityCappingUpdateListener> = mutableListOf()

    //The following maps the video bitrate to video resolution
    override val avcBitrateResolutionMap = mutableMapOf<Int, VideoResolution>()
    override val hevcBitrateResolutionMap = mutableMapOf<Int, VideoResolution>()

    /**
     * Upper bound used both when dynamic capping is off and as the reset value of the dynamic
     * bitrate caps.
     */
    private val maxVideoBitrate = HighFrameRateQualityConfig.MAX_VIDEO_BITRATE_BPS

    // Resets the dynamic caps whenever the clear-state config value has changed
    init {
        // Runs once, on first access. The stored marker is updated before the caps are cleared, so
        // the reset happens only once for each new clear-state value rather than on every start.
        if (config.clearStateInternalConfig.value != config.clearStateConfig) {
            config.clearStateInternalConfig.updateValue(config.clearStateConfig)
            clearDynamicQualityCappingConfigs()
        }
    }

    override fun getBitrateCap(fourCC: String): Int? {
        return when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            // With dynamic capping on, the lower of the static and dynamic caps wins. For example,
            // static 8000000 and dynamic 5000000 give 5000000. With it off, the static cap is
            // still bounded by maxVideoBitrate. Codecs other than H264 and H265 get null, meaning
            // no cap.
            VideoStreamType.H264 -> if (shouldApplyDynamicQualityCap) Integer.min(config.avcHfrStaticStreamingBitrateCap, config.avcHfrDynamicStreamingBitrateCap.value) else Integer.min(config.avcHfrStaticStreamingBitrateCap, maxVideoBitrate)
            VideoStreamType.H265 -> if (shouldApplyDynamicQualityCap) Integer.min(config.hevcHfrStaticStreamingBitrateCap, config.hevcHfrDynamicStreamingBitrateCap.value) else Integer.min(config.hevcHfrStaticStreamingBitrateCap, maxVideoBitrate)
            else -> null
        }
    }

    override fun getStaticResolutionCap(fourCC: String): VideoResolution.ResolutionBand {
        val staticResolutionCap = when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> config.avcHfrStaticStreamingResolutionCap
            VideoStreamType.H265 -> config.hevcHfrStaticStreamingResolutionCap
            else -> null
        }
        // An unknown codec, or a configured string that is not a ResolutionBand name, both yield
        // UNKNOWN. Only the second case is logged.
        return staticResolutionCap?.let {
            try {
                VideoResolution.ResolutionBand.valueOf(it)
            } catch (e: IllegalArgumentException) {
                DLog.exceptionf(e, "No valid mapping for given resolution " + it)
                VideoResolution.ResolutionBand.UNKNOWN
            }
        } ?: VideoResolution.ResolutionBand.UNKNOWN
    }

    override fun getDynamicResolutionCap(fourCC: String): VideoResolution.ResolutionBand {
        val dynamicResolutionCap = when (ExternalFourCCMapper.mapVideoCodecToStreamType(fourCC)) {
            VideoStreamType.H264 -> config.avcHfrDynamicStreamingResolutionCap
            VideoStreamType.H265 -> config.hevcHfrDynamicStreamingResolutionCap
            else -> null
        }
        return dynamicResolutionCap?.let {
            try {
                // The dynamic cap holds the band name as a string, so it must match a
                // ResolutionBand constant exactly. Values written by updateResolutionCap follow
                // the same rule.
                VideoResolution.ResolutionBand.valueOf(it.value as String)
            } catch (e : IllegalArgumentException) {
                DLog.exceptionf(e, "No valid mapping for given resolution $it")
                VideoResolution.ResolutionBand.UNKNOWN
            }
        } ?: VideoResolution.ResolutionBand.UNKNOWN
    }

    /**
     * Adds the bitrate resolution mapping in the corresponding map based on the fourCC
     * @param bitrate                   The given bitrate
     * @param width                     The width resolution
     * @param height                    The height resolution
     * @param fourCC                    The four character code to identify the video codec
     */

    override fun addBitrateResolutionMapping(bitrate: Int, width: Int, height: Int, fourCC: String) {
        // The raw fourCC is compared to the codec's own fourCC, unlike the getters, which go
        // through ExternalFourCCMapper. Other codes are silently ignored, and a repeated bitrate
        // overwrites the earlier resolution.
        when (fourCC) {
            VideoStreamType.H264.fourCC ->
                avcBitrateResolutionMap[bitrate] = VideoResolution(width, height)
            VideoStreamType.H265.fourCC ->
                hevcBitrateResolutionMap[bitrate] = VideoResolution(width, height)
        }
    }

    override fun clearBitrateResolutionMapping() {
        avcBitrateResolutionMap.clear()
        hevcBitrateResolutionMap.clear()
    }

    /**
     * Updates the dynamic bitrate cap for the given codec.
     * @param bitrateCap The new dynamic bitrate cap.
     */
    override fun updateBitrateCap(bitrateCap: Int, fourCC: String) {
        DLog.logf("HFRQuality performanceCappedBitrate $bitrateCap for $fourCC")

        // Same exact fourCC match as addBitrateResolutionMapping, so an unmatched code leaves both
        // caps unchanged. Listeners are not notified here; broadcastBitrateCappingUpdate must be
        // called separately.
        when (fourCC) {
            VideoStreamType.H264.fourCC -> config.avcHfrDynamicStreamingBitrateCap.updateValue(bitrateCap)
            VideoStreamType.H265.fourCC -> config.hevcHfrDynamicStreamingBitrateCap.updateValue(bitrateCap)
        }
    }

    /**
     * Updates the dynamic resolution cap for the given codec.
     */
    override fun updateResolutionCap(resolutionCap: String, fourCC: String) {
        DLog.logf("HFRQuality performanceCappedResolution $resolutionCap for $fourCC")
        when (fourCC) {
            VideoStreamType.H264.fourCC -> config.avcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
            VideoStreamType.H265.fourCC -> config.hevcHfrDynamicStreamingResolutionCap.updateValue(resolutionCap)
        }
    }

    /**
     * Checks if this frame rate is high
     * @param givenFrameRate frame rate to analyze, in fps
     * @return whether or not the frame rate is high
     */
    override fun isHighFrameRate(givenFrameRate: Float) = givenFrameRate >= highFrameRateThreshold

    /**
     * Registers a QualityCappingUpdateListener to the Player
     * @param listener interface object, that acts on the update from the HF rate bitrate capping
     */
    override fun registerBitrateCappingUpdateListener(listener: QualityCappingUpdateListener) {
        // Duplicates are not filtered, so a listener registered twice is updated twice per
        // broadcast.
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.add(listener)
    }

    /**
     * Broadcasts if there is an max bitrate update
     */
    override fun broadcastBitrateCappingUpdate() {
        // Listeners are called in registration order.
        for (listener in QUALITY_CAPPING_UPDATE_LISTENERS_LIST) {
            listener.update()
        }
    }

    /**
     * Clears the QUALITY_CAPPING_UPDATE_LISTENERS_LIST.
     */
    override fun clearBitrateCappingUpdateListenersList() {
        QUALITY_CAPPING_UPDATE_LISTENERS_LIST.clear()
    }

    /**
     * Resets the dynamic bitrate and resolution caps and re-allows HFR playback.
     */
    private fun clearDynamicQualityCappingConfigs() {
        // These reset values make the dynamic caps non-limiting. getBitrateCap then falls back to
        // the static cap, since min(static, maxVideoBitrate) is used. "ULTRA_HD" must stay a valid
        // ResolutionBand name, or getDynamicResolutionCap returns UNKNOWN.
        config.avcHfrDynamicStreamingBitrateCap.updateValue(maxVideoBitrate)
        config.hevcHfrDynamicStreamingBitrateCap.updateValue(maxVideoBitrate)
        config.avcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
        config.hevcHfrDynamicStreamingResolutionCap.updateValue("ULTRA_HD")
        config.isHFRPlaybackAllowedByPerfEvaluator.updateValue(true)
    }

    /**
     * Disables HFR Playback because of performance issues.
     */
    override fun disableHFRPlaybackForPerfIssues() {
        config.isHFRPlaybackAllowedByPerfEvaluator.updateValue(false)
    }

    override fun isHFRPlaybackAllowedByPerfEvaluator(): Boolean = config.isHFRPlaybackAllowedByPerfEvaluator.value
}
