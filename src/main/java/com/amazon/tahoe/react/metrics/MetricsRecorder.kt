/*
 * Routes events to the recorder that eventRecorderProvider returns for each channel, after turning
 * attribute values into strings and merging in the global attributes. It also runs periodic
 * submission. While the app is in the foreground, a single-thread scheduler submits every recorder
 * each two minutes, and going to the background submits once and cancels that schedule. Foreground
 * and background calls should alternate, because each foreground call overwrites submitHandler and
 * only the latest schedule can be cancelled.
 */
package com.amazon.tahoe.react.metrics

import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MetricsRecorder(val eventRecorderProvider: EventRecorderProvider, private val globalAttributesProvider: GlobalAttributesProvider) {
    companion object {
        // These are strings that are used as keys in event recordings
        const val FEATURE_NAME = "featureName"
        const val COUNT = "count"
        const val KEY = "key"
        const val DURATION_IN_MILLISECONDS_KEY = "duration_in_milliseconds"

        /**
         * This is 120 seconds, used both as the first delay and as the period.
         */
        const val SUBMISSION_TIME_INTERVAL_IN_SECONDS = 2L * 60L
    }

    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)
    private var submitHandler: ScheduledFuture<*>? = null

    /**
     * Wrapper for the event recorders
     */

    fun recordEvent(event: String, channel: EventChannel) {
        recordEvent(event, channel, HashMap())
    }

    fun recordEvent(event: String, channel: EventChannel, attributes: HashMap<String, Any>) {
        // When the provider has no recorder for the channel, the event is dropped.
        eventRecorderProvider.getRecorder(channel)?.let { eventRecorder ->
            //copy the attributes map
            val map = attributes.mapValues { it.value.toString() }
            val updatedAttributes = HashMap<String, String>()
            // Global attributes are added after the caller's, so on a duplicate key the global
            // value wins.
            updatedAttributes.putAll(map)

            //add global attributes to eventAttributes
            updatedAttributes.putAll(globalAttributesProvider.getGlobalAttributes())

            printEventToConsole(event, channel, updatedAttributes)

            //call recordEvent
            eventRecorder.recordEvent(event, updatedAttributes)
        }
    }


    private fun printEventToConsole(event: String, channel: EventChannel, attributes: HashMap<String, String>) {
    }

    fun submitAllRecords() {
        eventRecorderProvider.getAllEventRecorders().values.forEach {
            it.submitAllRecords()
        }
    }

    fun appWillMoveToBackground() {
        // Records are flushed before the schedule is cancelled, so queued records do not wait for
        // the next foreground period.
        submitAllRecords()
        // Remove pending submissions
        submitHandler?.cancel(true)
    }

    fun appWillMoveToForeground() {
        // submit all records periodically
        submitHandler = executor.scheduleAtFixedRate({ submitAllRecords() }, SUBMISSION_TIME_INTERVAL_IN_SECONDS, SUBMISSION_TIME_INTERVAL_IN_SECONDS, TimeUnit.SECONDS)
    }

}
