package com.amazon.avod.events;

import javax.annotation.Nonnull;

/**
 * An event the EventManager can store and process: its data together with the processing work
 * and the {@link EventPolicy} that decides what happens after processing.
 */
public interface Event extends EventData {
    /**
     * Stores the event.
     *
     * @return true if it was stored.
     */
    boolean queue(@Nonnull EventPersistance persistance);

    /**
     * Processes the event.
     */
    @Nonnull
    EventResponse process(@Nonnull EventPersistance persistance);

    @Nonnull
    EventPolicy getPolicy();
}
