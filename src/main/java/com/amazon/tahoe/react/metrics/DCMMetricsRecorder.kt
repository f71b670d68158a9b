/*
 * Sends counters and timers through MetricsFactory: each call builds a new MetricEvent under the
 * Northstar program with the current event source, copies each attribute onto it as a string, adds
 * one counter of 1 or one timer, and records it.
 */
package com.amazon.tahoe.react.metrics

import com.amazon.client.metrics.thirdparty.MetricEvent
import com.amazon.client.metrics.thirdparty.MetricsFactory
import java.util.HashMap

class DCMMetricsRecorder(
		private val metricsFactory: MetricsFactory,
		private val eventSourceProvider: EventSourceProvider
) {

	fun recordEvent(event: String, attributes: HashMap<String, String>?) {
		val metricEvent = createMetricEvent(attributes)

		metricEvent.addCounter(event, 1.0)
		metricsFactory.record(metricEvent)
	}

	fun recordTimer(event: String, durationInMilliseconds: Double, attributes: HashMap<String, String>?) {
		val metricEvent = createMetricEvent(attributes)

		metricEvent.addTimer(event, durationInMilliseconds)
		metricsFactory.record(metricEvent)
	}

	private fun createMetricEvent(attributes: HashMap<String, String>?): MetricEvent {
		val metricEvent = metricsFactory.createMetricEvent(PROGRAM_NAME, eventSourceProvider.getSource())
		// A null map adds no strings, but the event is still recorded.
		attributes?.let {
			for ((key, value) in attributes) {
				metricEvent.addString(key, value)
			}
		}
		return metricEvent
	}

	companion object {
		const val TAG = "DCMMetricsRecorder"
		const val PROGRAM_NAME = "Northstar"
	}
}
