/*
 * Turns an action outcome into a string-keyed attribute map for a metrics recorder and exposes the
 * event name taken from its MetricEventName.
 */
package com.amazon.tahoe.react.metrics

import java.util.HashMap

/**
 * Action event data class
 */
internal class ActionResultEvent(
	feature: String,
	action: String,
	result: ActionResult,
	eventName: MetricEventName,
	itemId: String = "",
	error: String = "",
	eventSequenceNumber: String = ""
) {
	/**
	 * Optional fields default to empty strings, so all seven keys are always present; enums are
	 * stored as their string values.
	 */
	val eventAttributes: HashMap<String, Any> = hashMapOf(
			"feature" to feature,
			"action" to action,
			"result" to result.actionResult,
			"event_name" to eventName.metricName,
			"item_id" to itemId,
			"error" to error,
			"event_sequence_number" to eventSequenceNumber
	)
	val eventName: String = eventName.metricName
}
