/*
 * Keeps at most one recorder per EventChannel. Registering a channel again replaces its recorder,
 * and registerRecorder returns the provider so registrations can be chained.
 */
package com.amazon.tahoe.react.metrics

import java.util.HashMap

/**
 * A class that maintains a mapping of event channels to recorder instances
 */
class EventRecorderProvider {
    private val eventsRecorderMap = HashMap<EventChannel, EventRecorder>()

    fun registerRecorder(eventChannel: EventChannel, eventRecorder: EventRecorder) = apply {
        eventsRecorderMap[eventChannel] = eventRecorder
    }

    /**
     * Null when nothing is registered for the channel.
     */
    fun getRecorder(eventChannel : EventChannel) : EventRecorder? {
        return eventsRecorderMap[eventChannel];
    }

    fun getAllEventRecorders() : HashMap<EventChannel, EventRecorder> {
        // A copy is returned, so changes to it leave the registry unchanged.
        return HashMap<EventChannel, EventRecorder>(eventsRecorderMap)
    }
}
