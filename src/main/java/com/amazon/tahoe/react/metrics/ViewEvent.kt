/*
 * Bundles an event name with feature and sequence-number attributes.
 */
package com.amazon.tahoe.react.metrics

import java.util.HashMap

class ViewEvent(eventName: MetricEventName, feature: String, eventSequenceNumber: String = "") {
    /**
     * toString on an enum gives the constant's name, such as VIEW, not its metricName.
     */
    val eventName: String = eventName.toString()
    val eventAttributes: HashMap<String, Any> = hashMapOf<String, Any>(
            "feature" to feature,
            "event_sequence_number" to eventSequenceNumber)
}
