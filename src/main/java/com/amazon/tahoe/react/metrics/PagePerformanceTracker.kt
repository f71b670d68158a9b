/*
 * Times one page load at a time. startMeasurement stores the feature, item and start time and
 * clears the rendered flag. The first reportMeasurements call after it sends the elapsed time to
 * eventRecorder on the key performance channel, and later reports are ignored until the next
 * start.
 */
package com.amazon.tahoe.react.metrics

/**
 * Simple tracker for measuring page performance
 */
object PagePerformanceTracker {
    val UNKNOWN = "UNKNOWN"
    private var startTime: Long = 0L
    private var activeFeatureName = UNKNOWN
    private var activeItem = UNKNOWN
    private var isRendered = false
    var eventRecorder: MetricsRecorder? = null

    fun startMeasurement(featureName: String, item: String, timestamp: Long = System.currentTimeMillis()) {
        activeItem = item
        activeFeatureName = featureName
        isRendered = false
        startTime = timestamp
    }

    fun reportMeasurements(timestamp: Long = System.currentTimeMillis()) {
        if (isRendered) return
        // A start time of zero or less means no measurement has begun, so nothing is reported.
        if (startTime <= 0L) return

        // The flag is set before recording, so the measurement counts as reported even when
        // eventRecorder is null.
        isRendered = true
        val duration = timestamp - startTime
        eventRecorder?.recordEvent(getMetricName(), EventChannel.KEY_PERFORMANCE_EVENT, hashMapOf(
                MetricsRecorder.FEATURE_NAME to activeFeatureName, MetricsRecorder.DURATION_IN_MILLISECONDS_KEY to duration.toString()
        ))
    }

    private fun getMetricName(): String {
        // Builds names in the form state_PageLoading_feature, with the state taken from
        // FeatureStartStateTracker.
        return FeatureStartStateTracker.getFeatureStartState(activeFeatureName, activeItem) + "_PageLoading_" + activeFeatureName
    }
}
