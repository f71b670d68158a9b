/*
 * Chooses the source name for metrics events, switching to the QA name whenever performance logs
 * are enabled.
 */
package com.amazon.tahoe.react.metrics

import com.amazon.tahoe.react.testabilityhandler.TestabilityHandler

class EventSourceProvider
constructor(private val testabilityHandler: TestabilityHandler) {

    companion object {
        const val DEFAULT_SOURCE = "FreeTimeOnAndroid"
        /**
         * The QA name is the default name with a QA suffix appended.
         */
        const val QA_SOURCE = "${DEFAULT_SOURCE}QARun"
    }

    fun getSource(): String {
        var source = DEFAULT_SOURCE
        if (testabilityHandler.isPerformanceLogsEnabled) {
            source = QA_SOURCE
        }

        return source
    }
}
