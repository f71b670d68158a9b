package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.media.framework.config.MediaConfigBase
import java.util.concurrent.TimeUnit

/**
 * Config values for QoE evaluation and QoE-based CDN switching.
 */
object QoeConfig : MediaConfigBase(), QoeConfigInterface {
    /**
     * Every value in this object is read through `.value` once, when the object is first
     * initialized, and stored in a plain `val`. A config change made after that point is not seen
     * by callers of these properties. Defaults apply when nothing overrides the key: the evaluator
     * runs for live, not for VOD, and CDN switching is off.
     */
    override val isQoeEvaluatorEnabledForLive: Boolean = newBooleanConfigValue(
        "playerQoe_isQoeEvaluatorEnabledForLive",
        true)
        .value

    /**
     * The default is false, unlike the live flag above, so VOD stays out of QoE evaluation unless
     * this key is set to true. Each flag is read on its own, so enabling one does not change the
     * other.
     */
    override val isQoeEvaluatorEnabledForVOD: Boolean = newBooleanConfigValue(
        "playerQoe_isQoeEvaluatorEnabledForVOD",
        false)
        .value

    /**
     * This is a separate key from the two evaluator flags. Turning an evaluator on does not turn
     * switching on, and this flag defaults to false. When changing switching behaviour, look at
     * the related values further down. These are the threshold (default -1.0), the sample count
     * needed before a switch (20), and the cap of 3 QoE-caused switches per 5-minute window.
     */
    override val isQoeCdnSwitchingEnabled: Boolean = newBooleanConfigValue(
        "playerQoe_isQoeCdnSwitchingEnabled",
        false)
        .value

    //Number of bandwidth samples used for calculating average bandwidth
    override val numOfSamplesForAvgBandwidth: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForAvgBandwidth",
        20)
        .value

    //Number of latency samples used for calculating average latency
    override val numOfSamplesForAvgLatency: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForAvgLatency",
        20)
        .value

    //Number of manifest latency samples used for calculating average latency
    override val numOfSamplesForManifestAvgLatency: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForManifestAvgLatency",
        10)
        .value

    //Number of bandwidth samples used for smoothing bandwidth change
    override val numOfSamplesForBandwidthChangeSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForBandwidthChangeSmoothing",
        5)
        .value

    //Number of latency samples used for smoothing latency change
    override val numOfSamplesForLatencyChangeSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForLatencyChangeSmoothing",
        5)
        .value

    //Number of bitrate samples used for smoothing bitrate
    override val numOfSamplesForBitrateSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForBitrateSmoothing",
        1)
        .value

    //Number of front buffer size samples used for smoothing front buffer size
    override val numOfSamplesForFrontBufferSizeSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForFrontBufferSizeSmoothing",
        5)
        .value

    //Number of manifest latency change samples used for smoothing manifest latency change
    override val numOfSamplesForManifestLatencyChangeSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForManifestLatencyChangeSmoothing",
        3)
        .value

    //Number of latency samples used for smoothing latency
    override val numOfSamplesForLatencySmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForLatencySmoothing",
        5)
        .value

    //Number of bandwidth samples used for smoothing bandwidth
    override val numOfSamplesForBandwidthSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForBandwidthSmoothing",
        5)
        .value

    //Number of manifest latency samples used for smoothing manifest latency
    override val numOfSamplesForManifestLatencySmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForManifestLatencySmoothing",
        3)
        .value

    //Window length for tracking buffering event
    override val windowLengthForTrackingBufferingEvent: TimeSpan = newTimeConfigurationValue(
        "playerQoe_windowLengthForTrackingBufferingEvent",
        TimeSpan.fromMinutes(5),
        TimeUnit.MINUTES)
        .value

    //Threshold for CDN switching
    override val thresholdForCdnSwitching: Float = newFloatConfigValue(
        "playerQoe_thresholdForCdnSwitching",
        -1.0f)
        .value

    //Weight for bitrate
    override val bitrateWeight: Float = newFloatConfigValue(
        "playerQoe_bitrateWeight",
        1.0f)
        .value

    //Weight for front buffer size
    override val frontBufferSizeWeight: Float = newFloatConfigValue(
        "playerQoe_frontBufferSizeWeight",
        1.0f)
        .value

    //Weight for bandwidth change
    override val bandwidthChangeWeight: Float = newFloatConfigValue(
        "playerQoe_bandwidthChangeWeight",
        0.2f)
        .value

    //Weight for latency change
    override val latencyChangeWeight: Float = newFloatConfigValue(
        "playerQoe_latencyChangeWeight",
        1.0f)
        .value

    //Weight for time spent on buffering
    override val timeSpentBufferingWeight: Float = newFloatConfigValue(
        "playerQoe_timeSpentBufferingWeight",
        1.0f)
        .value

    //Weight for number of buffering event
    override val numOfBufferingEventWeight: Float = newFloatConfigValue(
        "playerQoe_numOfBufferingEventWeight",
        1.0f)
        .value

    //Weight for manifest latency change
    override val manifestLatencyChangeWeight: Float = newFloatConfigValue(
        "playerQoe_manifestLatencyChangeWeight",
        1.0f)
        .value

    //Weight for bandwidth
    override val bandwidthWeight: Float = newFloatConfigValue(
        "playerQoe_bandwidthWeight",
        0.0f)
        .value

    //Weight for latency
    override val latencyWeight: Float = newFloatConfigValue(
        "playerQoe_latencyWeight",
        0.0f)
        .value

    //Weight for manifest latency
    override val manifestLatencyWeight: Float = newFloatConfigValue(
        "playerQoe_manifestLatencyWeight",
        0.0f)
        .value

    //Type of QoE model
    override val qoeModelType: QoeModelType = newEnumConfigValue<QoeModelType>(
        "playerQoe_modelType",
        QoeModelType.MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES,
        QoeModelType::class.java)
        .value

    //Number of samples before CDN switching
    override val numOfSamplesBeforeSwitching: Int = newIntConfigValue(
        "playerQoe_numOfSamplesBeforeSwitching",
        20)
        .value

    //Maximum number of CDN switches triggered by QoE evaluator in time window
    override val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int = newIntConfigValue(
        "playerQoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow",
        3)
        .value

    //Window length for tracking number of CDN switches caused by QoE evaluator
    override val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan = newTimeConfigurationValue(
        "playerQoe_windowLengthForTrackingCdnSwitchesCausedByQoe",
        TimeSpan.fromMinutes(5),
        TimeUnit.MINUTES)
        .value

    //Number of samples used for calculating average QoE
    override val numOfSamplesForAvgQoe: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForAvgQoe",
        50)
        .value

    //Number of samples used for smoothing QoE change
    override val numOfSamplesForQoeChangeSmoothing: Int = newIntConfigValue(
        "playerQoe_numOfSamplesForQoeChangeSmoothing",
        1)
        .value
}
