/*
 * Turns timed events into DCM timers. The duration attribute is parsed, logged to the test
 * performance logger, and sent as the timer value along with the other attributes.
 * submitAllRecords writes that log out.
 */
package com.amazon.tahoe.react.metrics

import com.amazon.tahoe.react.testabilityhandler.TestPerformanceLogger
import java.util.HashMap

class PerformanceEventRecorder(private val dcmMetricsRecorder: DCMMetricsRecorder, private val performanceLogger: TestPerformanceLogger) : EventRecorder {

    override fun recordEvent(event: String, attributes: HashMap<String, String>) {
        attributes.get(MetricsRecorder.DURATION_IN_MILLISECONDS_KEY)?.let { durationText ->
            durationText.toDoubleOrNull()?.let { duration ->
                performanceLogger.recordLog(event, duration)
                // The duration is removed from the caller's map in place, so it is not sent a
                // second time as an attribute.
                attributes.remove(MetricsRecorder.DURATION_IN_MILLISECONDS_KEY)
                dcmMetricsRecorder.recordTimer(event, duration, attributes)
            }
        }
    }

    override fun submitAllRecords() {
        performanceLogger.writeLog()
    }
}
