/*
 * Supplies the shared body of Event. Every data getter and setter is forwarded to one EventData,
 * the policy is kept as given, and queueing hands the event itself to the EventPersistance.
 * Subclasses add process and may override queue. Because the data object is held, not copied,
 * changes made through setId, setTag, setBody, incrementRetryCount or setProcessed land in the
 * EventData the event was built from.
 */
package com.amazon.avod.events;

import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the events: the {@link EventData} it is made from (all data calls go to it) and its
 * {@link EventPolicy}. Subclasses do the processing.
 */
public abstract class AbstractEvent implements Event {
    private final EventData mData;
    private final EventPolicy mPolicy;

    protected AbstractEvent(@Nonnull final EventData data, @Nonnull final EventPolicy policy) {
        mData = Preconditions.checkNotNull(data, "data");
        mPolicy = Preconditions.checkNotNull(policy, "policy");
    }

    @Override
    public boolean queue(@Nonnull final EventPersistance persistance) {
        // Passes this event itself, not its data, and returns the persistence's answer unchanged.
        return persistance.persistEvent(this);
    }

    @Nonnull
    @Override
    public EventPolicy getPolicy() {
        return mPolicy;
    }

    @Override
    public long getId() {
        return mData.getId();
    }

    @Override
    public void setId(final long id) {
        // The id is written into the shared EventData, so any other holder of that data sees the
        // new id as well.
        mData.setId(id);
    }

    @Nonnull
    @Override
    public EventType getType() {
        return mData.getType();
    }

    @Override
    public String getName() {
        return mData.getName();
    }

    @Override
    public String getSessionId() {
        return mData.getSessionId();
    }

    @Nonnull
    @Override
    public EventPriority getPriority() {
        return mData.getPriority();
    }

    @Override
    public long getTimestampMillis() {
        return mData.getTimestampMillis();
    }

    @Override
    public long getAgeMillis() {
        return mData.getAgeMillis();
    }

    @Override
    public String getTag() {
        return mData.getTag();
    }

    @Override
    public void setTag(@Nullable final String tag) {
        mData.setTag(tag);
    }

    @Override
    public String getBody() {
        return mData.getBody();
    }

    @Override
    public void setBody(@Nullable final String body) {
        mData.setBody(body);
    }

    @Override
    public int getRetryCount() {
        return mData.getRetryCount();
    }

    @Override
    public void incrementRetryCount() {
        mData.incrementRetryCount();
    }

    @Override
    public boolean isProcessed() {
        return mData.isProcessed();
    }

    @Override
    public void setProcessed() {
        mData.setProcessed();
    }

    @Override
    public TokenKey getTokenKey() {
        return mData.getTokenKey();
    }

    @Override
    public String toString() {
        // The output is prefixed with the concrete subclass's simple name, so events built over
        // equal data still print differently by type.
        return getClass().getSimpleName() + ":" + mData;
    }
}
