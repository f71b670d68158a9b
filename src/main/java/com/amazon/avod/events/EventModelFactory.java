package com.amazon.avod.events;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link Event} for stored {@link EventData}.
 */
public interface EventModelFactory {
    /**
     * @return the event, or null if this factory does not handle the data.
     */
    @Nullable
    Event createEvent(@Nonnull EventData eventData);
}
