/*
 * Builds the QoE tuning settings by reading each value once, at construction, from the config maps
 * given to HeuristicsConfigBase, with the matching value from the wrapped qoeConfig passed as the
 * default. Every lookup key is the property name with a "qoe_" prefix, except the model type,
 * which uses "qoe_modelTypeStr". Window lengths and the model type are stored in simple forms
 * (whole minutes and an enum name) and turned back into TimeSpan and QoeModelType each time they
 * are read. Because each value is captured in init, later changes to qoeConfig do not show up
 * here.
 */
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
     * These flags are read through getBooleanConfigValue, so overriding one needs a key such as
     * "qoe_isQoeCdnSwitchingEnabled" in the config maps.
     */
    override val isQoeEvaluatorEnabledForLive: Boolean
    override val isQoeEvaluatorEnabledForVOD: Boolean
    override val isQoeCdnSwitchingEnabled: Boolean
    /**
     * The sample counts below are plain Ints read through getIntegerConfigValue, and no range
     * check is applied to them here.
     */
    override val numOfSamplesForAvgBandwidth: Int
    override val numOfSamplesForAvgLatency: Int
    override val numOfSamplesForManifestAvgLatency: Int
    override val numOfSamplesForBandwidthChangeSmoothing: Int
    override val numOfSamplesForLatencyChangeSmoothing: Int
    override val numOfSamplesForManifestLatencyChangeSmoothing: Int
    override val numOfSamplesForBitrateSmoothing: Int
    override val numOfSamplesForFrontBufferSizeSmoothing: Int
    override val numOfSamplesForLatencySmoothing: Int
    override val numOfSamplesForBandwidthSmoothing: Int
    override val numOfSamplesForManifestLatencySmoothing: Int
    /**
     * Holds whole minutes, not a TimeSpan, because the override is looked up as an integer;
     * windowLengthForTrackingBufferingEvent rebuilds the TimeSpan from it.
     */
    private val windowLengthForTrackingBufferingEventMinutes: Int
    /**
     * This threshold and the weights below are read through getFloatConfigValue; nothing here
     * requires the weights to sum to any fixed total.
     */
    override val thresholdForCdnSwitching: Float
    override val bitrateWeight: Float
    override val frontBufferSizeWeight: Float
    override val bandwidthChangeWeight: Float
    override val latencyChangeWeight: Float
    override val timeSpentBufferingWeight: Float
    override val numOfBufferingEventWeight: Float
    override val manifestLatencyChangeWeight: Float
    override val bandwidthWeight: Float
    override val latencyWeight: Float
    override val manifestLatencyWeight: Float
    /**
     * Holds the enum constant's name, so an override under "qoe_modelTypeStr" must spell that name
     * exactly, because matching is case-sensitive.
     */
    private val qoeModelTypeStr: String
    override val numOfSamplesBeforeSwitching: Int
    override val maxNumOfCdnSwitchesCausedByQoeWithinWindow: Int
    /**
     * Also in whole minutes; windowLengthForTrackingCdnSwitchesCausedByQoe converts it back to a
     * TimeSpan when read.
     */
    private val windowLengthForTrackingCdnSwitchesCausedByQoeMinutes: Int
    override val numOfSamplesForAvgQoe: Int
    override val numOfSamplesForQoeChangeSmoothing: Int


    /**
     * Builds a new TimeSpan on each read; for example, a stored value of 5 yields
     * TimeSpan.fromMinutes(5).
     */
    override val windowLengthForTrackingBufferingEvent: TimeSpan
        get() = TimeSpan.fromMinutes(this.windowLengthForTrackingBufferingEventMinutes.toLong())
    /**
     * Parsed on every access; enum valueOf throws IllegalArgumentException if the stored string
     * matches no QoeModelType constant.
     */
    override val qoeModelType: QoeModelType
        get() = QoeModelType.valueOf(this.qoeModelTypeStr)
    /**
     * Built the same way as the buffering window, from the stored minute count.
     */
    override val windowLengthForTrackingCdnSwitchesCausedByQoe: TimeSpan
        get() = TimeSpan.fromMinutes(this.windowLengthForTrackingCdnSwitchesCausedByQoeMinutes.toLong())

    /**
     * Each val is assigned exactly once here, because the declarations above have no initializers
     * and Kotlin requires every one to be set before construction ends.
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
        // The default is the wrapped window converted with getTotalMinutes(), so it matches the
        // unit that the override key name states.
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
        // The default is qoeModelType.name, so with no override the string turns back into the
        // same constant when qoeModelType is read.
        qoeModelTypeStr = getStringConfigValue("qoe_modelTypeStr", qoeConfig.qoeModelType.name)
        numOfSamplesBeforeSwitching = getIntegerConfigValue("qoe_numOfSamplesBeforeSwitching", qoeConfig.numOfSamplesBeforeSwitching)
        maxNumOfCdnSwitchesCausedByQoeWithinWindow = getIntegerConfigValue("qoe_maxNumOfCdnSwitchesCausedByQoeWithinWindow", qoeConfig.maxNumOfCdnSwitchesCausedByQoeWithinWindow)
        // Converted with getTotalMinutes() like the buffering window, keeping the stored value and
        // its override in minutes.
        windowLengthForTrackingCdnSwitchesCausedByQoeMinutes = getIntegerConfigValue("qoe_windowLengthForTrackingCdnSwitchesCausedByQoeMinutes", qoeConfig.windowLengthForTrackingCdnSwitchesCausedByQoe.getTotalMinutes())
        numOfSamplesForAvgQoe = getIntegerConfigValue("qoe_numOfSamplesForAvgQoe", qoeConfig.numOfSamplesForAvgQoe)
        // This is the last assignment; any property added to the class needs a matching line in
        // this block, or the class will not compile.
        numOfSamplesForQoeChangeSmoothing = getIntegerConfigValue("qoe_numOfSamplesForQoeChangeSmoothing", qoeConfig.numOfSamplesForQoeChangeSmoothing)
    }
}
