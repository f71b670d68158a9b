/*
 * Maps each kind of metric event to the name string held in metricName.
 */
package com.amazon.tahoe.react.metrics

enum class MetricEventName(
        val metricName: String) {
    ACTION("NorthstarActionResult"),
    CONTENT_TIME_SPENT("NorthstarContentTimeSpent"),
    NAV_TIME_SPENT("NorthstarNavigationTimeSpent"),
    TAP("NorthstarTap"),
    TOGGLE("NorthstarToggle"),
    VIEW("NorthstarView")
}
