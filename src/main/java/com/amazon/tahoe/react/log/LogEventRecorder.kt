/*
 * Connects the EventRecorder interface to feedback logging: each event is turned into one text
 * line by LogComposer and passed to FeedbackLogRecorder.recordLog, and submitAllRecords calls
 * writeLog.
 */
package com.amazon.tahoe.react.log

import com.amazon.tahoe.react.feedback.FeedbackLogRecorder
import com.amazon.tahoe.react.metrics.EventRecorder
import java.util.HashMap

internal class LogEventRecorder(
    private val feedbackLogRecorder: FeedbackLogRecorder,
	private val logComposer: LogComposer
) : EventRecorder {

    override fun recordEvent(event: String, attributes: HashMap<String, String>) {
        val log = logComposer.composeLog(event, attributes)
        feedbackLogRecorder.recordLog(log)
    }

    override fun submitAllRecords() {
        feedbackLogRecorder.writeLog()
    }
}
