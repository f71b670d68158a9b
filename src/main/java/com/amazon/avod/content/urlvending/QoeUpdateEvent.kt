/*
 * Records one QoE sample: the computed score, its timestamp, and the aggregator's current feature
 * values. These are read into fields during construction, and the aggregator is not stored, so
 * later aggregator updates do not change this event. The fields are also rendered into a compact,
 * length-capped diagnostic string.
 */
package com.amazon.avod.content.urlvending

import com.amazon.avod.media.TimeSpan
import com.amazon.avod.util.DataUnit

open class QoeUpdateEvent(val eventTimeStamp: TimeSpan,
                          val qoeValue: Float,
                          qoeAggregator: QoeAggregatorInterface) {

    /**
     * DataUnit converts bits to kilobits, and toInt then truncates the result, so any fractional
     * kilobit is dropped.
     */
    val bitrateKbps: Int = DataUnit.BITS.toKiloBits(qoeAggregator.bitrateBps.toDouble()).toInt()
    val frontBufferSizeMillis: Int = qoeAggregator.frontBufferSizeMillis
    /**
     * Bandwidth and its change stay Float after conversion, so the diagnostic string can show them
     * with two decimals.
     */
    val bandwidthChangeKbps: Float = DataUnit.BITS.toKiloBits(qoeAggregator.bandwidthChangeBps.toDouble()).toFloat()
    val latencyChangeMillis: Int = qoeAggregator.latencyChangeMillis
    val manifestLatencyChangeMillis: Int = qoeAggregator.manifestLatencyChangeMillis
    val timeSpentBufferingMillis: Int = qoeAggregator.timeSpentBufferingMillis
    val numOfBufferingEvent: Int = qoeAggregator.numOfBufferingEvent
    val bandwidthKbps: Float = DataUnit.BITS.toKiloBits(qoeAggregator.bandwidthBps.toDouble()).toFloat()
    val latencyMillis: Int = qoeAggregator.latencyMillis
    val manifestLatencyMillis: Int = qoeAggregator.manifestLatencyMillis

    /**
     * This is computed once from the already converted fields, which works only because Kotlin
     * initializes properties in declaration order. The result is cut to DIAGNOSTICS_VALUE_LENGTH
     * characters, so a 230-character string keeps its first 200.
     */
    open val valueStr: String = String.format("QoE:%.2f,", qoeValue)
            .plus("bitrate:$bitrateKbps,")
            .plus("buffer:$frontBufferSizeMillis,")
            .plus(String.format("BWChange:%.2f,", bandwidthChangeKbps))
            .plus("LATChange:$latencyChangeMillis,")
            .plus("mLATChange:$manifestLatencyChangeMillis,")
            .plus("tsb:$timeSpentBufferingMillis,")
            .plus("count:$numOfBufferingEvent,")
            .plus(String.format("BW:%.2f,", bandwidthKbps))
            .plus("LAT:$latencyMillis,")
            .plus("mLAT:$manifestLatencyMillis")
            .take(DIAGNOSTICS_VALUE_LENGTH)

    companion object {
        const val DIAGNOSTICS_VALUE_LENGTH = 200
    }
}
