package com.amazon.avod.events.batch;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventQueryRequestBuilder;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.compare.OrderBy;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for batched event creation and processing.
 */
public class BatchedEventHelper {

    private final BatchedEventConfig mBatchedEventConfig;

    public BatchedEventHelper(@Nonnull final BatchedEventConfig batchedEventConfig) {
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig);
    }

    /**
     * Returns a list of child events for the given batch.
     */
    public List<EventData> getChildEvents(@Nonnull final EventPersistance eventPersistance, @Nonnull final EventData batchEvent) {
        Preconditions.checkNotNull(eventPersistance);
        Preconditions.checkNotNull(batchEvent);

        // Ids whose event can no longer be loaded are skipped. The set is sorted, so children come
        // back in ascending id order. An unparseable body yields an empty list.
        final Set<Long> childEventIDs = getChildEventIdsFromBody(batchEvent.getBody());
        final List<EventData> childEvents = new LinkedList<EventData>();
        for (final Long childEventId : childEventIDs) {
            final EventData childEvent = eventPersistance.getEvent(childEventId);
            if (childEvent != null) {
                childEvents.add(childEvent);
            }
        }
        return childEvents;
    }

    /**
     * Indicates whether the provided {@link EventData} has reached the configured child expiry age.
     */
    public boolean isChildEventExpired(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData, "childEvent");
        // The comparison is inclusive: an event whose age equals the configured expiry age already
        // counts as expired.
        return eventData.getAgeMillis() >= mBatchedEventConfig.getChildExpiryAgeMillis();
    }

    /**
     * @return A {@link Predicate} which can exclude events exceeding the child expiration window.
     */
    @Nonnull
    public Predicate<EventData> newUnexpiredFilter() {
        return new UnexpiredFilter();
    }

    /**
     * Marks the event as processed and adds the event to the correct batch for subsequent event delivery.
     */
    public boolean addToBatchedEvent(@Nonnull final EventPersistance eventPersistance, @Nonnull final EventData event) {
        Preconditions.checkNotNull(eventPersistance);
        Preconditions.checkNotNull(event);

        return addToBatchedEventInternal(eventPersistance, event);
    }

    /**
     * Marks the event as processed and adds the event to the correct batch for subsequent event delivery.
     * This function acquires a lock for the EventType, so other attempts to add the specific {@param event}
     * will be mutually exclusive against this operation.
     *
     * @return Whether the batch was successfully appended to.
     */
    private boolean addToBatchedEventInternal(@Nonnull final EventPersistance eventPersistance, @Nonnull final EventData event) {
        // An id of -1 marks an event that has not been stored yet. It is persisted before joining
        // a batch, because the batch body records child ids.
        if ((event.getId() == -1L) && !eventPersistance.persistEvent(event)) {
            DLog.warnf("Could not persist event %s.", event.getType().name());
            return false;
        }

        EventData batch = null;

        // Locking is required to coordinate events of the same type.
        synchronized (mBatchedEventConfig.getEventType()) {
            // This returns the list of events which _may_ be eligible to become the batch - it does not mean that they currently are batches.
            // All data filtering logic sits here, so only events that are eligible to become the batch should be returned.
            final List<EventData> batchCandidates = eventPersistance.getEvents(EventQueryRequestBuilder.start()
                    .addTypeMatch(mBatchedEventConfig.getEventType())
                    .addTokenKeyMatch(event.getTokenKey())
                    .addTagMatch(Tags.OPEN.name())
                    .addSessionIdMatch(event.getSessionId())
                    .addOrderBy(new OrderBy("_id", OrderBy.Direction.ASC))
                    .build());
            // The event may already have been persisted above, but it is left unprocessed and the
            // call reports failure.
            if (batchCandidates == null) {
                // Failure in data fetch...
                return false;
            }

            // Even when batches are valid targets for a new event, all existing batches may be at capacity.
            // This needs to ensure at least one batch exists during all batch operations.
            // This does not affect the list returned for event delivery.
            final EventData newBatch = newBatchedEventData(mBatchedEventConfig, event.getSessionId(), event.getTokenKey());
            // The fresh OPEN batch goes last, behind the existing candidates in ascending _id
            // order. It is used only when every existing batch is full or fails to save, so an
            // event can still find a batch when all open ones are at capacity.
            batchCandidates.add(newBatch);

            // Only keep the first batch, all others should be ignored.
            for (final EventData batchCandidate : batchCandidates) {
                // The first candidate that accepts the event and persists wins. A candidate whose
                // write fails is passed over and the next one is tried.
                if (addToBatchedEventInternal(eventPersistance, event, batchCandidate)) {
                    batch = batchCandidate;
                    break;
                }
            }
        }

        // This runs outside the type lock. A null batch means no candidate accepted the event, so
        // it stays unprocessed and false is returned.
        return markEventProcessed(eventPersistance, batch, event);
    }

    /**
     * Adds the provided <code>event</code> to <code>batchEvent</code>, and marks the batch as closed if max children reached.
     * Assumes caller will mark the provided <code>event</code> as processed.
     *
     * @return whether the event was successfully added to the batch.
     */
    private boolean addToBatchedEventInternal(@Nonnull final EventPersistance eventPersistance, @Nonnull final EventData childEvent,
            @Nonnull final EventData batchEvent) {
        final int maxChildEvents = mBatchedEventConfig.getMaxBatchChildCount();
        final Set<Long> childEventIds = getChildEventIdsFromBody(batchEvent.getBody());
        // A full batch is returned as-is without being written, so the caller moves on to the next
        // candidate.
        if (childEventIds.size() >= maxChildEvents) {
            // Already at max batch size
            return false;
        } else {
            // Adding an id that is already present leaves the size unchanged, but the batch is
            // still rewritten and persisted.
            childEventIds.add(childEvent.getId());
            // Update the batch
            batchEvent.setBody(convertChildEventIdsToBody(childEventIds));
            // The batch is closed on the add that reaches the limit, so later OPEN queries skip
            // it. For example, with a maximum of 3 the third add closes it.
            if (childEventIds.size() >= maxChildEvents) {
                // Close the batch
                batchEvent.setTag(Tags.CLOSED.name());
            }
        }

        return eventPersistance.persistEvent(batchEvent);
    }

    /**
     * Constructs a sorted {@link Set} of child event IDs from a batched event's serialized body.
     */
    private static Set<Long> getChildEventIdsFromBody(final String body) {
        // TreeSet keeps the ids ascending and collapses duplicates.
        final Set<Long> childEventIDs = new TreeSet<Long>();
        try {
            final JSONObject rootObject = new JSONObject(body);
            // Two body layouts are read: {"eventIds":[...]}, or an object whose keys are the ids.
            // A new batch body "{}" has neither, so it yields an empty set.
            if (rootObject.has(JsonKeys.EVENT_ID_LIST)) {
                final JSONArray idArray = rootObject.getJSONArray(JsonKeys.EVENT_ID_LIST);
                for (int i = 0; i < idArray.length(); i++) {
                    childEventIDs.add(idArray.getLong(i));
                }
            } else {
                // Otherwise the IDs are stored as the object's keys
                final Iterator<String> keys = rootObject.keys();
                while (keys.hasNext()) {
                    childEventIDs.add(Long.parseLong(keys.next()));
                }
            }
        } catch (final JSONException e) {
            // Ids parsed before the failure are kept, so a malformed body can return a partial
            // set.
            DLog.exceptionf(e, "Could not extract ID list - bad batch.");
        }

        return childEventIDs;
    }

    /**
     * Constructs a JSON-serialized string of child event IDs for writing to a batched event's body.
     */
    private static String convertChildEventIdsToBody(final Set<Long> eventIds) {
        final JSONArray idArray = new JSONArray();

        for (Long eventId : eventIds) {
            idArray.put(eventId);
        }

        final JSONObject body = new JSONObject();
        try {
            // Bodies are always written in the "eventIds" array layout, whichever layout they were
            // read from.
            body.put(JsonKeys.EVENT_ID_LIST, idArray);
        } catch (JSONException e) {
            DLog.exceptionf(e, "Could not add ID array to JSON body.");
        }

        return body.toString();
    }

    /**
     * Creates a new empty batched event of the type supplied in the provide {@link BatchedEventConfig}.
     */
    @Nonnull
    EventData newBatchedEventData(@Nonnull BatchedEventConfig batchedEventConfig, @Nullable final String sessionId, @Nullable final TokenKey tokenKey) {
        // The batch event type is the actual base type - not a specialized type.
        return new BaseEventData(batchedEventConfig.getEventType(), batchedEventConfig.getEventName(), sessionId,
                batchedEventConfig.getEventPriority(), Tags.OPEN.name(), new JSONObject().toString(), tokenKey);
    }

    /**
     * Marks the provided event as processed.
     * @return whether the {@link EventData} is properly updated in the persistence store.
     */
    private boolean markEventProcessed(@Nonnull final EventPersistance eventPersistance, @Nullable final EventData batchEvent,
            @Nonnull final EventData childEvent) {
        if (batchEvent == null) {
            DLog.warnf("Could not add event %s/%d to any batch.", childEvent.getType().name(), childEvent.getId());
            return false;
        }

        // The child is marked processed only after a batch has accepted it and been persisted.
        childEvent.setProcessed();
        if (!eventPersistance.persistEvent(childEvent)) {
            DLog.warnf("Could not update event %s/%d to processed status.", childEvent.getType().name(), childEvent.getId());
            return false;
        }

        DLog.devf("Updated batch event [%s] - added [%s].", batchEvent, childEvent);
        return true;
    }

    private enum Tags {
        OPEN,
        CLOSED;
    }

    private class UnexpiredFilter implements Predicate<EventData> {
        @Override
        public boolean apply(@Nonnull final EventData input) {
            // This is an inner class so it reads the enclosing helper's expiry configuration.
            return !isChildEventExpired(input);
        }
    }

    private static class JsonKeys {
        public static final String EVENT_ID_LIST = "eventIds";
    }
}
