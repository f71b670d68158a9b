package com.amazon.avod.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.SetMultimap;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Binds named triggers to {@link Event}s and passes triggers on: an event occurs once all the
 * triggers bound to it have happened (see {@link Event}).
 */
public class EventTracker {
    private final SetMultimap<String, Event> mBindings = HashMultimap.create();
    private final Set<String> mHappenedTriggers = new HashSet<>();

    /**
     * Makes {@code event} wait for the trigger {@code triggerName}; a trigger that has already
     * happened counts.
     */
    public void bind(@Nonnull final String triggerName, @Nonnull final Event event) {
        Preconditions.checkNotNull(triggerName, "triggerName");
        Preconditions.checkNotNull(event, "event");
        final boolean happened;
        synchronized (this) {
            mBindings.put(triggerName, event);
            happened = mHappenedTriggers.contains(triggerName);
        }
        event.bindTrigger(triggerName);
        if (happened) {
            event.onTrigger(triggerName);
        }
    }

    public void trigger(@Nonnull final String triggerName) {
        Preconditions.checkNotNull(triggerName, "triggerName");
        final Set<Event> events;
        synchronized (this) {
            mHappenedTriggers.add(triggerName);
            events = ImmutableSet.copyOf(mBindings.get(triggerName));
        }
        for (final Event event : events) {
            event.onTrigger(triggerName);
        }
    }

    /**
     * Forgets the triggers that happened, so that the bound events can occur again. Bindings and
     * observers stay.
     */
    public void reset() {
        final Set<Event> events;
        synchronized (this) {
            mHappenedTriggers.clear();
            events = ImmutableSet.copyOf(mBindings.values());
        }
        for (final Event event : events) {
            event.reset();
        }
    }
}
