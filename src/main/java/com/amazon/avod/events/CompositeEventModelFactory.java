package com.amazon.avod.events;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * This concrete implementation of {@link EventModelFactory} maps the
 * instances of {@link EventType} to their respective concrete instances of {@link EventModelFactory}.
 *
 * By default, this implementation returns a null {@link Event},
 * and throws if more than one factory is supplied for the same EventType.
 */
public class CompositeEventModelFactory implements EventModelFactory  {

    private final Map<EventType, EventModelFactory> mMap = Maps.newConcurrentMap();

    /**
     * Maps an {@link EventType} instance to a concrete instance of {@link EventModelFactory}.
     */
    public void registerEventType(@Nonnull final EventType eventType,
                                  @Nonnull final EventModelFactory eventModelFactory) {
        Preconditions.checkNotNull(eventType);
        Preconditions.checkNotNull(eventModelFactory);

        // put returns the previous mapping, so a duplicate registration throws
        // IllegalStateException. By then the new factory has already replaced the old one.
        Preconditions.checkState(mMap.put(eventType, eventModelFactory) == null,
                "Event type %s was already registered.", eventType);
    }

    @Override
    public Event createEvent(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData);

        final EventModelFactory factory = mMap.get(eventData.getType());

        // Deprecated events are always handled here, whether or not a factory is registered
        if (eventData.getType() == EventType.DEPRECATED) {
            // Because this test follows the lookup, a factory registered for DEPRECATED is never
            // used.
            return new DeprecatedEvent(eventData);
        }

        // Types with no registered factory yield null.
        return factory != null ? factory.createEvent(eventData) : null;
    }
}
