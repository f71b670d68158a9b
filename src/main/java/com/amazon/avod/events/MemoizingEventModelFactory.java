package com.amazon.avod.events;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import javax.annotation.Nonnull;

/**
 * An {@link EventModelFactory} that creates the factory it hands on to only when the first event is
 * made, and keeps it.
 */
public class MemoizingEventModelFactory implements EventModelFactory {
    private final Supplier<? extends EventModelFactory> mFactory;

    public MemoizingEventModelFactory(@Nonnull final Supplier<? extends EventModelFactory> factorySupplier) {
        mFactory = Suppliers.memoize(Preconditions.checkNotNull(factorySupplier, "factorySupplier"));
    }

    @Override
    public Event createEvent(@Nonnull final EventData eventData) {
        return mFactory.get().createEvent(eventData);
    }
}
