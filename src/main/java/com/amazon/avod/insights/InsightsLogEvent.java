package com.amazon.avod.insights;

import com.amazon.avod.events.AbstractEvent;
import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An Insights event that is not reported on its own; processing adds it to a persisted batch through a
 * {@link BatchedEventHelper}.
 */
public class InsightsLogEvent extends AbstractEvent {

    private final BatchedEventHelper mBatchedHelper;

    /**
     * Creates an {@link InsightsLogEvent} for the {@link InsightsConfig#getBatchedHelper()} and default
     * {@link EventPolicy}.
     *
     * @param data about the {@link InsightsLogEvent}.
     */
    InsightsLogEvent(@Nonnull final EventData data) {
        // The batched helper is read from the InsightsConfig singleton when the event is
        // constructed, not when it is processed.
        this(data, new DefaultEventPolicy(), InsightsConfig.getInstance().getBatchedHelper());
    }

    /**
     * Constructs a {@link InsightsLogEvent} using the provided {@link BatchedEventHelper}.
     *
     * @param data about the {@link InsightsLogEvent}.
     * @param eventPolicy about the {@link InsightsLogEvent}.
     * @param batchedHelper for adding events to a persisted batch.
     */
    InsightsLogEvent(@Nonnull final EventData data, @Nonnull final EventPolicy eventPolicy,
                    @Nonnull final BatchedEventHelper batchedHelper) {
        super(data, eventPolicy);

        mBatchedHelper = Preconditions.checkNotNull(batchedHelper, "batchedHelper");
    }

    @Nonnull
    @Override
    public EventResponse process(@Nonnull final EventPersistance store) {
        // Expiry is checked first, so an expired event is dropped as non-retriable without ever
        // being written to a batch.
        if (mBatchedHelper.isChildEventExpired(this)) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        // False means the batch could not be persisted. The event is marked retriable so that it
        // is offered again later.
        if (!mBatchedHelper.addToBatchedEvent(store, this)) {
            return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, "Persistence");
        }

        // The event is never sent by itself; delivery happens with the batch, so this counts as
        // skipped rather than success.
        return EventResponse.forSkipped();
    }

}
