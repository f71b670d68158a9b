package com.amazon.avod.media.events;

import com.amazon.avod.media.events.model.MediaEvent;

import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * An interface to a queue of {@link MediaEvent} objects used for creating batched media reports. The {@link MediaEventDispatcher} uses this
 * interface to read data from, and remove data from the queue.
 */
public interface MediaEventQueue {

    /**
     * Used to add an event object to the queue
     * @param event a valid media event
     */
    void add(@Nonnull MediaEvent event);

    /**
     * Initializes the database, recovering any events that were inserted but not published before an app termination.
     * @return all of the previously inserted events.
     */
    @Nonnull
    List<PersistentMediaEvent> bootstrap();

    /**
     * Removes events with the specified `appInstanceId`, and `ordinals`.
     * Records not included in `ordinals` will be preserved. This method should never be given `ordinals` for events that are not contained in
     * the database, this would indicate either a programming error, or a race condition.
     *
     * @param appInstanceId id to remove events for
     * @param ordinals a list of ordinals corresponding to events to remove
     */
    void remove(@Nonnull String appInstanceId, @Nonnull List<Long> ordinals);

    /**
     * Used to get event objects from the queue without removing them from the underlying storage. Allows events to be queued up to
     * meet offline or batch size constraints before events are removed.
     *
     * @param count the number of event objects to pull from the queue
     * @return a list of {@link PersistentMediaEvent} objects
     */
    @Nonnull
    List<PersistentMediaEvent> peek(long count);

    /**
     * Returns the number of events in the queue that belong to the current app instance id.
     *
     * @return the number of events as a long integer
     */
    long size();

    /**
     * @return the size of the queue, including events that aren't associated with an AppInstanceId.
     */
    long sizeIncludingNullAppInstanceId();

    /**
     * Should only be called when it is believed that the database is inconsistent.
     *
     * @return number of rows deleted
     */
    int clear();

    /**
     * Registers the queue listeners for receiving media and flush events.
     *
     * @param mediaEventQueueListener a non-null implementation of {@link MediaEventQueueListener}
     */
    void setMediaEventQueueListener(MediaEventQueueListener mediaEventQueueListener);

    /**
     * Sets the current AppInstanceId on the queue, so that the database can create records with the correct AppInstanceId.
     * @param appInstanceId a nullable AppInstanceId that should be persisted with future records.
     */
    public void setAppInstanceId(String appInstanceId);

    /**
     * Represents a media event that has been persisted to disk.
     */
    interface PersistentMediaEvent {
        /**
         * The type of the event.
         */
        @Nonnull
        MediaEvent.MediaEventType getEventType();

        /**
         * The AppInstanceId of the application, if a non-null one exists.
         */
        @Nonnull
        String getAppInstanceId();

        /**
         * Playback data relevant to the occurrence of the event.
         */
        @Nonnull
        String getPayload();

        /**
         * A number for identifying relative event occurrence.
         */
        @Nonnegative
        long getSequence();

        /**
         * The time provided at event dispatch.
         */
        @Nonnegative
        long getTimestamp();
    }
}
