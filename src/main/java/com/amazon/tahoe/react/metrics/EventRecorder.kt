package com.amazon.tahoe.react.metrics

import java.util.HashMap

/**
 * recordEvent stores an event, and submitAllRecords pushes everything stored so far.
 */
interface EventRecorder {

    /**
     * Record an event.
     *
     * @param event The event type identifier
     * @param attributes Any additional data related to the event
     */
    fun recordEvent(event: String, attributes: HashMap<String, String>)

    /**
     * Submit all currently recorded to their respective channels
     */
    fun submitAllRecords()
}
