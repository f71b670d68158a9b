package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One clickstream entry. It is not sent on its own: processing adds it to the persisted
 * {@link ClickstreamBatchedEvent}, which sends the entries together.
 */
public class ClickstreamEvent extends AbstractEvent {
    private final ClickstreamConfig mClickstreamConfig;
    private final BatchedEventHelper mBatchedEventHelper;

    public ClickstreamEvent(@Nonnull final EventData eventData,
                            @Nonnull final EventPolicy policy,
                            @Nonnull final ClickstreamConfig clickstreamConfig,
                            @Nonnull final BatchedEventHelper batchedEventHelper) {
        super(eventData, policy);
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mBatchedEventHelper = Preconditions.checkNotNull(batchedEventHelper, "batchedEventHelper");
    }

    @Nonnull
    @Override
    public EventResponse process(@Nonnull final EventPersistance store) {
        // Same strict comparison as the batch uses when it filters its children.
        if (getAgeMillis() >= mClickstreamConfig.getEventExpiryAgeMillis()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        if (!mBatchedEventHelper.addToBatchedEvent(store, this)) {
            return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }

        // Delivered with the batch, not by itself.
        return EventResponse.forSkipped();
    }
}
