/*
 * Measures durations between paired calls. trackEvent stores a start time for each event name in a
 * shared map, and recordPerformance later subtracts it and sends the duration to eventRecorder
 * under the duration key.
 */
package com.amazon.tahoe.react.metrics

/**
 * Simple tracker for measuring key performance events
 */
object KeyPerformanceEventTracker {
    val events = HashMap<String, Long>()
    var eventRecorder: PerformanceEventRecorder? = null

    fun trackEvent(event: String, timeStampInMillis: Long = System.currentTimeMillis()) {
        // A repeated call with the same name overwrites the earlier start time.
        events.put(event, timeStampInMillis)
    }

    fun recordPerformance(event: String, timeStampInMillis: Long = System.currentTimeMillis()) {
        val startTime = events.get(event)
        if (startTime != null) {
            val duration = timeStampInMillis - startTime
            val attributes = hashMapOf(
                MetricsRecorder.DURATION_IN_MILLISECONDS_KEY to duration.toString()
            )
            eventRecorder?.let {
                it.recordEvent(event, attributes)
                // The start entry is removed only when a recorder is set, so with no recorder a
                // later call still measures from the same start.
                events.remove(event)
            }
        }
    }
}
