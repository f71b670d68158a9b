package com.amazon.avod.dash.config.miyagi

import com.amazon.avod.content.urlvending.QoeConfigInterface
import com.amazon.avod.content.urlvending.QoeModelType
import com.amazon.avod.media.TimeSpan

/**
 * A config for QoE parameters that allows these parameters to be overridden by config values.
 * This config falls back to the values of the given [QoeConfigInterface].
 */
internal class FixedQoeConfig(
        overriddenValues: Map<String, String>,
        appLoadValues: Map<String, String>,
        qoeConfig: QoeConfigInterface
) : HeuristicsConfigBase(overriddenValues, appLoadValues), QoeConfigInterface {
    /**
     * These have no initializers. Each one must be assigned exactly once in the init block below,
     * or the class does not compile.
     */
    private val isQoeEvaluatorEnabledForLive: Boolean
    private val isQoeEvaluatorEnabledForVOD: Boolean
    private val isQoeCdnSwitchingEnabled: Boolean
    private val numOfSamplesForAvgBandwidth: Int
    private val numOfSamplesForAvgLatency: Int
    private val numOfSamplesForManifestAvgLatency: Int
    private val numOfSamplesForBandwidthChangeSmoothing: Int
    private val numOfSamplesForLatencyChangeSmoothing: Int
    private val numOfSamplesForManifestLatencyChangeSmoothing: Int
    private val numOfSamplesForBitrateSmoothing: Int
    private val numOfSamplesForFrontBufferSizeSmoothing: Int
    private val numOfSamplesForLatencySmoothing: Int
    private val numOfSamplesForBandwidthSmoothing: Int
    private val numOfSamplesForManifestLatencySmoothing: Int
    private val windowLengthForTrackingBufferingEventMinutes: Int
    private val thresholdForCdnSwitching: Float
    private val bitrateWeight: Float
    private val frontBufferSizeWeight: Float
    private val bandwidthChangeWeight: Float
    private val latencyChangeWeight: Float
    private val timeSpentBufferingWeight: Float
    private val numOfBufferingEventWeight: Float
    private val manifestLatencyChangeWeight: Float
    private val bandwidthWeight: Float
    private val latencyWeight: Float
    private val manifestLatencyWeight: Float
    /**
     * Kept as the raw config string, not the enum, so that parsing happens in getQoeModelType.
     */
    private val qoeModelTypeStr: String
    private val numOfSamplesBeforeSwitching: Int
    private val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int
    private val windowLengthForTrackingCdnSwitchesCausedByQoeMinutes: Int
    private val numOfSamplesForAvgQoe: Int
    private val numOfSamplesForQoeChangeSmoothing: Int


    override fun isQoeEvaluatorEnabledForLive(): Boolean {
        return this.isQoeEvaluatorEnabledForLive
    }
    override fun isQoeEvaluatorEnabledForVOD(): Boolean {
        return this.isQoeEvaluatorEnabledForVOD
    }
    override fun isQoeCdnSwitchingEnabled(): Boolean {
        return this.isQoeCdnSwitchingEnabled
    }
    override fun getNumOfSamplesForAvgBandwidth(): Int {
        return this.numOfSamplesForAvgBandwidth
    }
    override fun getNumOfSamplesForAvgLatency(): Int {
        return this.numOfSamplesForAvgLatency
    }
    override fun getNumOfSamplesForManifestAvgLatency(): Int {
        return this.numOfSamplesForManifestAvgLatency
    }
    override fun getNumOfSamplesForBandwidthChangeSmoothing(): Int {
        return this.numOfSamplesForBandwidthChangeSmoothing
    }
    override fun getNumOfSamplesForLatencyChangeSmoothing(): Int {
        return this.numOfSamplesForLatencyChangeSmoothing
    }
    override fun getNumOfSamplesForManifestLatencyChangeSmoothing(): Int {
        return this.numOfSamplesForManifestLatencyChangeSmoothing
    }
    override fun getNumOfSamplesForBitrateSmoothing(): Int {
        return this.numOfSamplesForBitrateSmoothing
    }
    override fun getNumOfSamplesForFrontBufferSizeSmoothing(): Int {
        return this.numOfSamplesForFrontBufferSizeSmoothing
    }
    override fun getNumOfSamplesForLatencySmoothing(): Int {
        return this.numOfSamplesForLatencySmoothing
    }
    override fun getNumOfSamplesForBandwidthSmoothing(): Int {
        return this.numOfSamplesForBandwidthSmoothing
    }
    override fun getNumOfSamplesForManifestLatencySmoothing(): Int {
        return this.numOfSamplesForManifestLatencySmoothing
    }
    /**
     * The stored Int is widened to Long only because fromMinutes takes a Long.
     */
    override fun getWindowLengthForTrackingBufferingEvent(): TimeSpan {
        return TimeSpan.fromMinutes(this.windowLengthForTrackingBufferingEventMinutes.toLong())
    }
    override fun getThresholdForCdnSwitching(): Float {
        return this.thresholdForCdnSwitching
    }
    override fun getBitrateWeight(): Float {
        return this.bitrateWeight
    }
    override fun getFrontBufferSizeWeight(): Float {
        return this.frontBufferSizeWeight
    }
    override fun getBandwidthChangeWeight(): Float {
        return this.bandwidthChangeWeight
    }
    override fun getLatencyChangeWeight(): Float {
        return this.latencyChangeWeight
    }
    override fun getTimeSpentBufferingWeight(): Float {
        return this.timeSpentBufferingWeight
    }
    override fun getNumOfBufferingEventWeight(): Float {
        return this.numOfBufferingEventWeight
    }
    override fun getManifestLatencyChangeWeight(): Float {
        return this.manifestLatencyChangeWeight
    }
    override fun getBandwidthWeight(): Float {
        return this.bandwidthWeight
    }
    override fun getLatencyWeight(): Float {
        return this.latencyWeight
    }
    override fun getManifestLatencyWeight(): Float {
        return this.manifestLatencyWeight
    }
    /**
     * valueOf needs an exact, case-sensitive match to an enum constant name and throws
     * IllegalArgumentException otherwise. The string is parsed on every call rather than in init,
     * so a bad override does not fail construction; it fails when the model type is first asked
     * for.
     */
    override fun getQoeModelType(): QoeModelType {
        return QoeModelType.valueOf(this.qoeModelTypeStr)
    }
    override fun getNumOfSamplesBeforeSwitching(): Int {
        return this.numOfSamplesBeforeSwitching
    }
    override fun getMaxNumOfCdnSwitchesCausedByQoeWithinWindow(): Int {
        return this.maxNumOfCdnSwitchesCausedByQoeWithinWindow
    }
    override fun getWindowLengthForTrackingCdnSwitchesCausedByQoe(): TimeSpan {
        return TimeSpan.fromMinutes(this.windowLengthForTrackingCdnSwitchesCausedByQoeMinutes.toLong())
    }
    override fun getNumOfSamplesForAvgQoe(): Int {
        return this.numOfSamplesForAvgQoe
    }
    override fun getNumOfSamplesForQoeChangeSmoothing(): Int {
        return this.numOfSamplesForQoeChangeSmoothing
    }

    /**
     * Every value is read once here and held in a val, so the getters return the values seen at
     * construction. The config maps are not consulted again. The base class constructor has
     * already run, so getXConfigValue can read the maps at this point. Each key is "qoe_" followed
     * by the property name. The only exceptions are the model type key and the two window keys,
     * which end in "Minutes".
     */
    init {
        isQoeEvaluatorEnabledForLive = getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForLive", qoeConfig.isQoeEvaluatorEnabledForLive)
        isQoeEvaluatorEnabledForVOD = getBooleanConfigValue("qoe_isQoeEvaluatorEnabledForVOD", qoeConfig.isQoeEvaluatorEnabledForVOD)
        isQoeCdnSwitchingEnabled = getBooleanConfigValue("qoe_isQoeCdnSwitchingEnabled", qoeConfig.isQoeCdnSwitchingEnabled)
        numOfSamplesForAvgBandwidth = getIntegerConfigValue("qoe_numOfSamplesForAvgBandwidth", qoeConfig.numOfSamplesForAvgBandwidth)
        numOfSamplesForAvgLatency = getIntegerConfigValue("qoe_numOfSamplesForAvgLatency", qoeConfig.numOfSamplesForAvgLatency)
        numOfSamplesForManifestAvgLatency = getIntegerConfigValue("qoe_numOfSamplesForManifestAvgLatency", qoeConfig.numOfSamplesForManifestAvgLatency)
        numOfSamplesForBandwidthChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBandwidthChangeSmoothing", qoeConfig.numOfSamplesForBandwidthChangeSmoothing)
        numOfSamplesForLatencyChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForLatencyChangeSmoothing", qoeConfig.numOfSamplesForLatencyChangeSmoothing)
        numOfSamplesForManifestLatencyChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForManifestLatencyChangeSmoothing", qoeConfig.numOfSamplesForManifestLatencyChangeSmoothing)
        numOfSamplesForBitrateSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBitrateSmoothing", qoeConfig.numOfSamplesForBitrateSmoothing)
        numOfSamplesForFrontBufferSizeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForFrontBufferSizeSmoothing", qoeConfig.numOfSamplesForFrontBufferSizeSmoothing)
        numOfSamplesForLatencySmoothing = getIntegerConfigValue("qoe_numOfSamplesForLatencySmoothing", qoeConfig.numOfSamplesForLatencySmoothing)
        numOfSamplesForBandwidthSmoothing = getIntegerConfigValue("qoe_numOfSamplesForBandwidthSmoothing", qoeConfig.numOfSamplesForBandwidthSmoothing)
        numOfSamplesForManifestLatencySmoothing = getIntegerConfigValue("qoe_numOfSamplesForManifestLatencySmoothing", qoeConfig.numOfSamplesForManifestLatencySmoothing)
        // The window is carried as a whole number of minutes, and the override key ends in
        // "Minutes" to match. A fallback window of 5 minutes becomes 5 here and comes back as
        // TimeSpan.fromMinutes(5). A fallback window that is not a whole number of minutes is not
        // kept exactly.
        windowLengthForTrackingBufferingEventMinutes = getIntegerConfigValue("qoe_windowLengthForTrackingBufferingEventMinutes", qoeConfig.windowLengthForTrackingBufferingEvent.getTotalMinutes())
        thresholdForCdnSwitching = getFloatConfigValue("qoe_thresholdForCdnSwitching", qoeConfig.thresholdForCdnSwitching)
        bitrateWeight = getFloatConfigValue("qoe_bitrateWeight", qoeConfig.bitrateWeight)
        frontBufferSizeWeight = getFloatConfigValue("qoe_frontBufferSizeWeight", qoeConfig.frontBufferSizeWeight)
        bandwidthChangeWeight = getFloatConfigValue("qoe_bandwidthChangeWeight", qoeConfig.bandwidthChangeWeight)
        latencyChangeWeight = getFloatConfigValue("qoe_latencyChangeWeight", qoeConfig.latencyChangeWeight)
        timeSpentBufferingWeight = getFloatConfigValue("qoe_timeSpentBufferingWeight", qoeConfig.timeSpentBufferingWeight)
        numOfBufferingEventWeight = getFloatConfigValue("qoe_numOfBufferingEventWeight", qoeConfig.numOfBufferingEventWeight)
        manifestLatencyChangeWeight = getFloatConfigValue("qoe_manifestLatencyChangeWeight", qoeConfig.manifestLatencyChangeWeight)
        bandwidthWeight = getFloatConfigValue("qoe_bandwidthWeight", qoeConfig.bandwidthWeight)
        latencyWeight = getFloatConfigValue("qoe_latencyWeight", qoeConfig.latencyWeight)
        manifestLatencyWeight = getFloatConfigValue("qoe_manifestLatencyWeight", qoeConfig.manifestLatencyWeight)
        // The fallback is the enum's name, so when nothing overrides this key the parse in
        // getQoeModelType always round-trips to the fallback's model type. The key is
        // "qoe_modelTypeStr", not built from the property name like the other keys.
        qoeModelTypeStr = getStringConfigValue("qoe_modelTypeStr", qoeConfig.qoeModelType.name)
        numOfSamplesBeforeSwitching = getIntegerConfigValue("qoe_numOfSamplesBeforeSwitching", qoeConfig.numOfSamplesBeforeSwitching)
        maxNumOfCdnSwitchesCausedByQoeWithinWindow = getIntegerConfigValue("qoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)
        // Same minute-based round trip as the buffering-event window. An override such as "10"
        // means a ten-minute window.
        windowLengthForTrackingCdnSwitchesCausedByQoeMinutes = getIntegerConfigValue("qoe_windowLengthForTrackingCdnSwitchesCausedByQoeMinutes", qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe.getTotalMinutes())
        numOfSamplesForAvgQoe = getIntegerConfigValue("qoe_numOfSamplesForAvgQoe", qoeConfig.numOfSamplesForAvgQoe)
        numOfSamplesForQoeChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForQoeChangeSmoothing", qoeConfig.numOfSamplesForQoeChangeSmoothing)
    }
}
