package com.amazon.avod.events;

import com.amazon.avod.http.internal.TokenKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The persisted data of an event: one row of the events table.
 */
public interface EventData {
    /**
     * @return the row id of the stored event, or -1 if it has never been stored.
     */
    long getId();

    void setId(long id);

    @Nonnull
    EventType getType();

    @Nullable
    String getName();

    @Nullable
    String getSessionId();

    @Nonnull
    EventPriority getPriority();

    /**
     * @return the creation time of the event, in epoch milliseconds.
     */
    long getTimestampMillis();

    /**
     * @return the time since the event was created, in milliseconds.
     */
    long getAgeMillis();

    @Nullable
    String getTag();

    void setTag(@Nullable String tag);

    @Nullable
    String getBody();

    void setBody(@Nullable String body);

    /**
     * @return how many processing attempts of this event have failed so far.
     */
    int getRetryCount();

    void incrementRetryCount();

    boolean isProcessed();

    /**
     * Marks the event as processed, so the EventManager no longer loads it for processing.
     */
    void setProcessed();

    @Nullable
    TokenKey getTokenKey();
}
