/*
 * A service-call event that stands for a batch of child events read from persistence and decides,
 * before sending, whether the batch should go out. preProcess first asks isBatchReady, which is
 * true when the config forces processing, the child count reaches its limit, the batch is old
 * enough, or the children's encoded bodies add up to the size limit. A ready batch with no
 * unexpired children fails without retry, and otherwise the superclass preprocessing runs. Both
 * child lists are loaded lazily on first request and then reused for the life of the object.
 */
package com.amazon.avod.events;

import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.http.HttpRequestBuilder;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.nio.charset.Charset;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;

/**
 * Base class for building up a "batch" of {@link EventData}, or a single event that captures many child events.
 *
 * Subclasses should build up the child events to represent.
 *
 * @param <T> - The parsed response type.
 */
public abstract class BatchedEventRequest<T> extends ServiceCallV2Event<T> implements BatchedEvent {

    /**
     * Gives the force flag and the count, age and size limits, and also configures the helper that
     * loads and filters children.
     */
    private final BatchedEventConfig mEventConfig;
    private final BatchedEventHelper mBatchingHelper;
    /**
     * Filled on the first getChildEvents call and never cleared here, so later calls return this
     * list even when given a different persistence.
     */
    @Nullable private List<EventData> mCachedChildEvents;
    /**
     * Derived from mCachedChildEvents by the helper's unexpired filter and cached in the same way.
     */
    @Nullable private List<EventData> mCachedUnexpiredChildEvents;

    public BatchedEventRequest(@Nonnull final EventData eventData,
                               @Nonnull final BatchedEventPolicy eventPolicy,
                               @Nonnull final BatchedEventConfig eventConfig) {
        super(eventData, eventPolicy);

        mEventConfig = Preconditions.checkNotNull(eventConfig, "eventConfig");
        mBatchingHelper = new BatchedEventHelper(mEventConfig);
    }

    @Override
    public List<EventData> getChildEvents(final EventPersistance eventPersistance) {
        // Null only before the first call, so the helper query runs once per request object.
        if (mCachedChildEvents == null) {
            mCachedChildEvents = mBatchingHelper.getChildEvents(eventPersistance, this);
        }
        return mCachedChildEvents;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(final EventPersistance eventPersistance) {
        if (mCachedUnexpiredChildEvents == null) {
            // Builds an immutable copy that keeps only the children passing the helper's unexpired
            // filter.
            mCachedUnexpiredChildEvents =
                    FluentIterable.from(getChildEvents(eventPersistance))
                                  .filter(mBatchingHelper.newUnexpiredFilter())
                                  .toList();
        }
        return mCachedUnexpiredChildEvents;
    }

    @Override
    protected EventResponse preProcess(@Nonnull final EventPersistance eventPersistance) {
        // Execute if the batch is full-enough or old-enough
        if (!isBatchReady(eventPersistance)) {
            // A batch that is not yet ready is reported as skipped and never reaches the
            // superclass preprocessing.
            return EventResponse.forSkipped();
        }

        // Avoid sending empty batches
        if (getUnexpiredChildEvents(eventPersistance).isEmpty()) {
            // A ready batch whose children have all expired ends as a non-retriable failure with
            // the reason "Expired".
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        }

        return super.preProcess(eventPersistance);
    }

    // Should the batch be processed?
    private boolean isBatchReady(final EventPersistance eventPersistance) {
        // Forced?
        if (mEventConfig.shouldForceProcess()) {
            return true;
        }

        // Count full?
        final List<EventData> childEvents = getChildEvents(eventPersistance);
        // The checks run from cheapest to costliest, so a full batch returns before the age or
        // body sizes are looked at.
        if (childEvents.size() >= mEventConfig.getMaxBatchChildCount()) {
            return true;
        }

        // Time's up?
        if (getAgeMillis() >= mEventConfig.getMaxBatchAgeMillis()) {
            return true;
        }

        // Size's up?
        final MediaType mediaType = HttpRequestBuilder.LazyLoad.STRING_MEDIA_TYPE;
        // The string media type supplies the charset used to measure body size, so it must be set.
        Preconditions.checkState(mediaType != null, "mediaType null");
        // Uses the charset declared by the media type, falling back to UTF-8 when it declares
        // none.
        final Charset charset = MoreObjects.firstNonNull(mediaType.charset(), Charsets.UTF_8);
        float dataSizeKb = 0;
        for (final EventData child : childEvents) {
            // Each body is encoded in that charset and its byte length converted to kilobytes, so
            // the sum tracks the encoded payload rather than the character count.
            dataSizeKb += DataUnit.BYTES.toKiloBytes(child.getBody().getBytes(charset).length);
        }
        // The limit is inclusive: a total equal to the configured kilobytes counts as ready.
        if (dataSizeKb >= mEventConfig.getMaxBatchDataSizeKb()) {
            return true;
        }

        // None of the four conditions held, so the batch waits.
        return false;
    }
}
