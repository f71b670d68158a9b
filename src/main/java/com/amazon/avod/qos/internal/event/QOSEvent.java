package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One QoS event that is not sent on its own: processing adds it to the persisted
 * {@link QOSBatchedEvent}, which sends the events together.
 */
public class QOSEvent extends AbstractEvent {
    private final BatchedEventHelper mBatchedEventHelper;

    public QOSEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy,
            @Nonnull final BatchedEventHelper batchedEventHelper) {
        super(eventData, policy);
        mBatchedEventHelper = Preconditions.checkNotNull(batchedEventHelper, "batchedEventHelper");
    }

    @Nonnull
    @Override
    public EventResponse process(@Nonnull final EventPersistance store) {
        if (mBatchedEventHelper.isChildEventExpired(this)) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }
        if (!mBatchedEventHelper.addToBatchedEvent(store, this)) {
            return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }
        // Delivered with the batch, not by itself.
        return EventResponse.forSkipped();
    }
}
