/*
 * Declares the read-only settings that QoE evaluation reads: a model type, on/off flags for VOD,
 * live and CDN switching, one weight per input feature, sample counts for averaging and smoothing,
 * a CDN-switching threshold, and two tracking windows.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan

interface QoeConfigInterface {
    /**
     * QoeEvaluatorFactory checks only this value: MODEL_USING_PLAYBACK_AND_NETWORK_FEATURES
     * selects the playback-and-network evaluator, and every other value gets the network-only one.
     */
    val qoeModelType: QoeModelType
    val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int
    val isQoeEvaluatorEnabledForVOD: Boolean
    val isQoeEvaluatorEnabledForLive: Boolean
    val isQoeCdnSwitchingEnabled: Boolean
    val bitrateWeight: Float
    val frontBufferSizeWeight: Float
    val bandwidthChangeWeight: Float
    val latencyChangeWeight: Float
    val latencyWeight: Float
    val manifestLatencyChangeWeight: Float
    val manifestLatencyWeight: Float
    val timeSpentBufferingWeight: Float
    val numOfBufferingEventWeight: Float
    val bandwidthWeight: Float
    val numOfSamplesBeforeSwitching: Int
    val numOfSamplesForAvgBandwidth: Int
    val numOfSamplesForAvgLatency: Int
    val numOfSamplesForAvgQoe: Int
    val numOfSamplesForBandwidthChangeSmoothing: Int
    val numOfSamplesForBandwidthSmoothing: Int
    val numOfSamplesForBitrateSmoothing: Int
    val numOfSamplesForFrontBufferSizeSmoothing: Int
    val numOfSamplesForLatencyChangeSmoothing: Int
    val numOfSamplesForLatencySmoothing: Int
    val numOfSamplesForManifestAvgLatency: Int
    val numOfSamplesForManifestLatencyChangeSmoothing: Int
    val numOfSamplesForManifestLatencySmoothing: Int
    val numOfSamplesForQoeChangeSmoothing: Int
    val thresholdForCdnSwitching: Float
    /**
     * Both windows are TimeSpan values, while the other settings are plain counts, weights or
     * flags.
     */
    val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan
    val windowLengthForTrackingBufferingEvent: TimeSpan
}
