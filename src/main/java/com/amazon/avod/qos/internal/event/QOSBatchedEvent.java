/*
 * Finds its children through the batch helper and caches them until the body is set again.
 * preProcess skips the batch until it is ready, fails it for good once every child has expired,
 * and otherwise hands off to the base class. getFormParams packs the unexpired children into one
 * JSON array.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends the stored {@link QOSEvent}s of one batch as one request. The batch goes out when it is
 * full, old enough, or processing is forced; expired children are left out.
 */
public class QOSBatchedEvent extends QOSBaseEvent implements BatchedEvent {
    /** The form param holding the children's bodies as a JSON array. */
    static final String EVENTS_PARAM = "events";

    private final BatchedEventHelper mBatchedEventHelper;
    /**
     * Null means the children must be read again from persistence. setBody clears it, so a new
     * body is never paired with a stale list.
     */
    @Nullable private List<EventData> mCachedChildEvents;

    public QOSBatchedEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy,
            @Nonnull final BatchedEventHelper batchedEventHelper, @Nonnull final QOSEventConfig eventConfig) {
        super(eventData, policy, eventConfig);
        mBatchedEventHelper = Preconditions.checkNotNull(batchedEventHelper, "batchedEventHelper");
    }

    @Override
    public void setBody(@Nullable final String body) {
        super.setBody(body);
        mCachedChildEvents = null;
    }

    @Override
    public List<EventData> getChildEvents(@Nonnull final EventPersistance eventPersistance) {
        if (mCachedChildEvents == null) {
            // Read lazily on first use. The unmodifiable wrapper keeps callers from changing the
            // cached list.
            mCachedChildEvents = Collections.unmodifiableList(mBatchedEventHelper.getChildEvents(eventPersistance, this));
        }
        return mCachedChildEvents;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(@Nonnull final EventPersistance eventPersistance) {
        // Filtered afresh on each call. It returns a new immutable list, which is empty when every
        // child has expired.
        return FluentIterable.from(getChildEvents(eventPersistance))
                .filter(mBatchedEventHelper.newUnexpiredFilter())
                .toList();
    }

    @Nullable
    @Override
    protected EventResponse preProcess(@Nonnull final EventPersistance persistance) {
        if (!isReady(persistance)) {
            return EventResponse.forSkipped();
        }
        // Checked only after readiness, so an unready batch of expired children is skipped, not
        // failed. Once ready, nothing is left to send and no retry can help.
        if (getUnexpiredChildEvents(persistance).isEmpty()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }
        return super.preProcess(persistance);
    }

    private boolean isReady(@Nonnull final EventPersistance persistance) {
        // Any one condition is enough, and the count includes expired children. With a limit of 10
        // children and 60000 ms, a 3-child batch aged 61000 ms is ready by age.
        return mEventConfig.shouldForceProcess()
                || getChildEvents(persistance).size() >= mEventConfig.getMaxBatchChildCount()
                || getAgeMillis() >= mEventConfig.getMaxBatchAgeMillis();
    }

    @Nonnull
    @Override
    protected Map<String, String> getFormParams(@Nonnull final EventPersistance persistance) {
        final JSONArray events = new JSONArray();
        for (final EventData child : getUnexpiredChildEvents(persistance)) {
            // Each child becomes an object of its form params, so nested values arrive as JSON
            // text. A child whose body is missing or is not a JSON object adds {}.
            events.put(new org.json.JSONObject(QOSEventBodies.toFormParams(child.getBody())));
        }
        final Map<String, String> params = new HashMap<>();
        params.put(EVENTS_PARAM, events.toString());
        return params;
    }
}
