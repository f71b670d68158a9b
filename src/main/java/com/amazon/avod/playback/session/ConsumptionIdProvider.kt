/*
 * Holds an optional consumption ID and records which actions were logged for each ID, so callers
 * can check before logging again.
 */
package com.amazon.avod.playback.session

class ConsumptionIdProvider {
    var consumptionId      : String?                           = null

    private val eventMap : MutableMap<String, MutableSet<String>> = mutableMapOf()

    constructor()
    constructor(id: String) {
        this.consumptionId = id
    }

    fun hasLoggedEventForId(id: String?, action: String) : Boolean {
        return eventMap[id]?.contains(action) ?: false
    }

    fun eventLoggedForId(id: String?, action: String) {
        id?.let {
            // The first action for an ID creates its set; a null ID records nothing.
            eventMap[it]?.run { add(action) } ?: run { eventMap[it] = mutableSetOf(action) }
        }
    }
}
