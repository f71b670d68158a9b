package com.amazon.avod.events;

import javax.annotation.Nonnull;

/**
 * A stored event of a type that is no longer handled. It is never queued, and processing it fails
 * for good, so that its policy removes it.
 */
public class DeprecatedEvent extends AbstractEvent {

    public DeprecatedEvent(@Nonnull final EventData data) {
        super(data, new DefaultEventPolicy(0));
    }

    @Override
    public boolean queue(@Nonnull final EventPersistance persistance) {
        return false;
    }

    @Nonnull
    @Override
    public EventResponse process(@Nonnull final EventPersistance persistance) {
        return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Deprecated");
    }
}
