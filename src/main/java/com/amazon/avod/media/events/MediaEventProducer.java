package com.amazon.avod.media.events;

/**
 * A reporter that also produces its current events when asked (on each new batch or on a
 * schedule).
 */
public interface MediaEventProducer extends MediaEventReporter {
    void produce();
}
