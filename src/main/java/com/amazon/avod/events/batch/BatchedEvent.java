package com.amazon.avod.events.batch;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An event that is sent as one request for many stored child events.
 */
public interface BatchedEvent extends Event {
    /**
     * @return all child events of this batch that are still stored.
     */
    List<EventData> getChildEvents(@Nonnull EventPersistance eventPersistance);

    /**
     * @return the child events that have not expired; these are the ones sent.
     */
    List<EventData> getUnexpiredChildEvents(@Nonnull EventPersistance eventPersistance);
}
