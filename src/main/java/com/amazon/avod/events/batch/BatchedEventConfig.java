package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;

/**
 * Settings of one kind of batched event: when a batch is sent, when its children expire, and the
 * type, priority and name the batch events are stored with.
 */
public interface BatchedEventConfig {
    /**
     * @return a batch whose children's bodies add up to this many kilobytes is sent.
     */
    float getMaxBatchDataSizeKb();

    /**
     * @return a batch holds at most this many children, and is sent once it holds them.
     */
    int getMaxBatchChildCount();

    /**
     * @return a batch this old is sent.
     */
    long getMaxBatchAgeMillis();

    /**
     * @return a child event this old is expired and no longer sent.
     */
    long getChildExpiryAgeMillis();

    /**
     * @return true while batches are to be sent whatever their size and age (a flush).
     */
    boolean shouldForceProcess();

    void setForceProcess(boolean shouldForceProcess);

    /**
     * @return the event type of the batch events.
     */
    EventType getEventType();

    EventPriority getEventPriority();

    String getEventName();
}
