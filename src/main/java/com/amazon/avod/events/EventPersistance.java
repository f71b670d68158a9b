package com.amazon.avod.events;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Defines the contracts for events data. Allows persisting and retrieval
 * of events.
 */
public interface EventPersistance {

    /**
     * Persist a specific event
     *
     * @return true if saved successfully
     */
    boolean persistEvent(EventData data);

    /**
     * Retrieves an event with specific id
     *
     * @return retrieved event data, or null
     */
    @Nullable
    EventData getEvent(long id);

    /**
     * Retrieves all events matching the query
     *
     * @return retrieved events, or null
     */
    @Nullable
    List<EventData> getEvents(EventQueryRequest request);

    /**
     * Delete a specific event from persistence
     * 
     * @param eventData the event to delete
     * 
     * @return true if deleted successfully
     */
    boolean deleteEvent(EventData eventData);

    /**
     * Performs internal events clean up.
     */
    void cleanUpEvents();

}
