package com.amazon.avod.events;

/**
 * An abstract representation of various event types
 */
public enum EventType {
    QOS,
    QOS_BATCHED,
    QOS_IMMEDIATE,
    CRASH,
    Licensing,
    BOOKMARK,
    CLSM,
    CLSM_BATCH,
    READY_NOW_SUGGESTION,
    INSIGHTS,
    INSIGHTS_BATCH,
    DEPRECATED,
    ;

    /** returns the event type with the specified name */
    public static EventType fromName(final String name) {
        try {
            // Unknown names, such as stored rows of a removed or renamed constant, map to
            // DEPRECATED instead of throwing. A null name still throws, because valueOf rejects
            // null with a NullPointerException that is not caught here.
            return EventType.valueOf(name);
        } catch (final IllegalArgumentException e) {
            return DEPRECATED;
        }
    }
}
