package com.amazon.avod.events.batch;

import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.perf.EventManagerProfiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Policy of a {@link BatchedEvent}: once the batch succeeded or failed for good, it is removed
 * together with its child events. A retriable failure keeps the batch, with its retry count
 * raised, until it has been retried {@code maxRetries} times. A skipped batch is left as it is.
 * Counters are kept under the child event type.
 */
public class BatchedEventPolicy implements EventPolicy {
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final EventType mChildEventType;
    private final int mMaxRetries;
    private final EventManagerProfiler mProfiler;

    public BatchedEventPolicy(@Nonnull final EventType childEventType) {
        this(childEventType, DEFAULT_MAX_RETRIES);
    }

    public BatchedEventPolicy(@Nonnull final EventType childEventType, final int maxRetries) {
        Preconditions.checkArgument(maxRetries >= 0, "maxRetries < 0 (%s)", maxRetries);
        mChildEventType = Preconditions.checkNotNull(childEventType, "childEventType");
        mMaxRetries = maxRetries;
        mProfiler = EventManagerProfiler.getInstance();
    }

    @Override
    public void onResponse(@Nonnull final EventResponse response, @Nonnull final Event event,
            @Nonnull final EventPersistance persistance) {
        if (response.isSkipped()) {
            return;
        }

        final boolean isBatch = event instanceof BatchedEvent;
        final List<EventData> children = isBatch
                ? ((BatchedEvent) event).getChildEvents(persistance)
                : ImmutableList.<EventData>of();
        final int attempt = event.getRetryCount() + 1;
        if (response.isSuccess()) {
            // the unexpired children are the ones that were sent
            final int sent = isBatch ? ((BatchedEvent) event).getUnexpiredChildEvents(persistance).size() : 0;
            mProfiler.onEventSuccess(mChildEventType, attempt, sent);
            delete(persistance, event, children);
            return;
        }

        mProfiler.onEventFailure(mChildEventType, response.getFailureCategory(), attempt, children.size());
        if (response.getFailureType() == EventResponse.FailureType.RETRIABLE && event.getRetryCount() < mMaxRetries) {
            event.incrementRetryCount();
            persistance.persistEvent(event);
        } else {
            delete(persistance, event, children);
        }
    }

    private static void delete(@Nonnull final EventPersistance persistance, @Nonnull final Event batch,
            @Nonnull final List<EventData> children) {
        for (final EventData child : children) {
            persistance.deleteEvent(child);
        }
        persistance.deleteEvent(batch);
    }
}
