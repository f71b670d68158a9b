package com.amazon.avod.events;

/**
 * Priority of an event. The EventManager drains the priorities in declaration order, highest
 * first; the database stores the ordinal.
 */
public enum EventPriority {
    High,
    Medium,
    MediumLow,
    Low
}
