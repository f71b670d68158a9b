package com.amazon.avod.media.playback.util

import com.amazon.avod.media.TimeSpan
import com.google.common.collect.Lists

import java.util.LinkedList

/**
 * Tracks the duration of events within a sliding window.  
 * The window length is determined by the provided length parameter
 */
class SlidingWindowEventDurationTracker(length: TimeSpan) {
    private val eventDurations: LinkedList<EventDuration> = Lists.newLinkedList<EventDuration>()
    private val windowLength: TimeSpan = length
    private var currentEventDuration: EventDuration? = null

    /**
     * Gets the total milliseconds that the event occurred over the provided window.  
     * The window spans [now - windowLength, now]
     */
    val totalDurationInMillis: Int
        @Synchronized get() {
            var totalMillis = 0
            // Example: with a 10 s window at now = 100 s, the window starts at 90 s.
            val windowStartTime = TimeSpan.difference(TimeSpan.now(), windowLength)


            // Reading the total also drops events that ended at or before the window start, so
            // this getter changes the list.
            val iterator = eventDurations.iterator()
            while (iterator.hasNext()) {
                val duration = iterator.next()
                if (duration.startTime.greaterThan(windowStartTime)) {
                    // This duration event is entirely within the window 
                    totalMillis += duration.duration.totalMilliseconds.toInt()
                } else if (duration.endTime!!.greaterThan(windowStartTime)) {
                    // This duration event is at least partially within the window 
                    // so add that portion of it to totalMillis
                    val windowDuration = TimeSpan.difference(
                            duration.endTime, windowStartTime)
                    // Example: an event from 85 s to 95 s with the window starting at 90 s adds
                    // 5000 ms.
                    totalMillis += windowDuration.totalMilliseconds.toInt()
                } else {
                    // This duration event is entirely outside of our window so remove it from our list
                    iterator.remove()
                }
            }


            if (currentEventDuration != null) {
                // If we are currently in an active event and it has been on for long enough for
                // it to be part of the window, then include that time in the total.
                // Otherwise, the in-progress event will be included next interval if it goes for long enough
                val currentDuration = currentEventDuration!!.duration
                // The in-progress event counts from its start but is capped at the window length,
                // so an event running for 15 s in a 10 s window adds 10000 ms.
                val durationWithinWindow = Math.min(
                        currentDuration.totalMilliseconds, windowLength.totalMilliseconds)
                totalMillis += durationWithinWindow.toInt()
            }


            return totalMillis
        }

    /**
     * Mark the start of an event that should be tracked within the sliding window.  
     * This signals the start of an in-progress event.
     * @return True if the event was successfully started.
     */
    fun eventStart(eventStartTime: TimeSpan): Boolean {
        // A start while an event is active is ignored and returns false. The earlier start time is
        // kept.
        return if (currentEventDuration == null) {
            currentEventDuration = EventDuration(eventStartTime)
            true
        } else {
            false
        }
    }

    /**
     * Mark the end of an event that should be tracked within the sliding window.  
     * This signals the end of an in-progress event.
     * @return True if the event was successfully ended.
     */
    @Synchronized
    fun eventEnd(eventEndTime: TimeSpan): Boolean {
        if (currentEventDuration != null) {
            currentEventDuration!!.end(eventEndTime)
            // Events are listed only after end() has run, and the total relies on this for the
            // non-null end time.
            eventDurations.add(currentEventDuration!!)
            currentEventDuration = null
            return true
        }
        return false
    }
}
