/*
 * Records business events in two ways: recordEvent adds the event name to the attribute map,
 * serializes the map to JSON bytes and saves them through KinesisRecorderManager, while the view
 * and action helpers build typed events and forward them to the inner MetricsRecorder on the
 * BUSINESS channel. submitAllRecords hands off to the Kinesis manager. Serialization or save
 * failures are logged and counted as an operational metric, not thrown.
 */
package com.amazon.tahoe.react.metrics

import com.amazon.tahoe.react.kinesis.KinesisRecorderManager
import com.amazon.tahoe.react.log.Logger
import com.google.gson.Gson
import java.util.HashMap

class BusinessEventRecorder(
	private val kinesisRecorderManager: KinesisRecorderManager,
	private val innerMetricsRecorder: MetricsRecorder
) : EventRecorder {

	companion object {
		const val TAG = "BusinessEventRecorder"

		const val EVENT_KEY = "event_type"
		const val EVENT_FAILED_KEY = "$TAG.FailedToJSONifyEvent"
	}

	override fun recordEvent(event: String, attributes: HashMap<String, String>) {
		recordEvent(event, attributes, null)
	}

	override fun submitAllRecords() {
		kinesisRecorderManager.submitAllRecords()
	}

	/**
	 * This method will store an event and its attributes as JSON object in Kinesis Recorder.
	 * @param event Event to store
	 * @param eventAttributes HashMap representing key value pairs for event
	 *
	 * @param callback Executed when finished
	 */
	fun recordEvent(event: String, eventAttributes: HashMap<String, String>, callback: (() -> Void)?) {
		// This changes the caller's map, and any existing event_type attribute is replaced by the
		// event name.
		eventAttributes[EVENT_KEY] = event
		try {
			val data = Gson().toJson(eventAttributes).toByteArray()
			kinesisRecorderManager.saveRecord(data)
			// The callback runs only after a successful save; when an exception is caught it is
			// not called.
			callback?.invoke()
		} catch (e: Exception) {
			Logger.error(TAG, "Error getting data object from JSON object ", e)
			innerMetricsRecorder.recordEvent(EVENT_FAILED_KEY, EventChannel.OPERATIONAL, hashMapOf())
		}

	}

	fun recordView(feature: String, eventSequenceNumber: String = "") {
		val viewEvent = ViewEvent(MetricEventName.VIEW, feature, eventSequenceNumber)
		innerMetricsRecorder.recordEvent(viewEvent.eventName, EventChannel.BUSINESS, viewEvent.eventAttributes)
	}

	fun recordActionSuccess(feature: String,
							action: String,
							itemId: String = "",
							eventSequenceNumber: String = "",
							callback: (() -> Void)? = null) {
		// The event sequence number is passed by name, so error keeps its empty default.
		val actionEvent = ActionResultEvent(feature, action, ActionResult.SUCCESS, MetricEventName.ACTION, itemId, eventSequenceNumber = eventSequenceNumber)
		recordActionResult(actionEvent, callback)
	}

	fun recordActionFail(feature: String,
						 action: String,
						 error: String,
						 itemId: String = "",
						 eventSequenceNumber: String = "",
						 callback: (() -> Void)? = null) {
		val actionEvent = ActionResultEvent(feature, action, ActionResult.FAILURE, MetricEventName.ACTION, itemId, error, eventSequenceNumber)
		recordActionResult(actionEvent, callback)
	}

	private fun recordActionResult(actionResult: ActionResultEvent, callback: (() -> Void)? = null) {
		innerMetricsRecorder.recordEvent(actionResult.eventName, EventChannel.BUSINESS,  actionResult.eventAttributes)
		// Unlike recordEvent, the callback here runs right after forwarding, with no error
		// handling around it.
		callback?.invoke()
	}

}
