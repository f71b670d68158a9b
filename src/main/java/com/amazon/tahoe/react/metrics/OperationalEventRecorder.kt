/*
 * Forwards operational events unchanged to DCMMetricsRecorder. It keeps no buffer, so
 * submitAllRecords has nothing to do.
 */
package com.amazon.tahoe.react.metrics

import java.util.HashMap

class OperationalEventRecorder(private val dcmMetricsRecorder: DCMMetricsRecorder) : EventRecorder {
    companion object {
        const val SOURCE = "FreeTimeOnAndroid"
        const val TAG = "OpsEventRecorder"
    }
    override fun recordEvent(event: String, attributes: HashMap<String, String>) {
        dcmMetricsRecorder.recordEvent(event, attributes)
    }

    override fun submitAllRecords() {
    }
}
