package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.events.batch.BatchedEvent;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ClickstreamBatchedEvent consumes {@link ClickstreamEvent}s and sends them off to the clickstream endpoint
 * as a single request.
 * <p>
 *   The batch is sent when processing is forced, when it holds at least the configured maximum number of child
 *   events, or when it has reached the configured maximum batch age. Expired child events are left out.
 * </p>
 *
 * @see ClickstreamEvent
 */
public class ClickstreamBatchedEvent extends ServiceCallV2Event<Void> implements BatchedEvent {

    /**
     * Relative path only; the request builder supplies the rest of the endpoint.
     */
    private static final String URL_PATH = "/cdp/usage/Clickstream";
    private static final String JSON_CONTENT = "application/json";

    /**
     * Both caches start null and are filled on first access. Once filled, they hold unmodifiable
     * lists that later calls return unchanged.
     */
    @Nullable private List<EventData> mCachedChildEvents;
    @Nullable private List<EventData> mCachedUnexpiredChildEvents;

    private final ClickstreamConfig mClickstreamConfig;
    private final BatchedEventConfig mBatchedEventConfig;
    private final BatchedEventHelper mBatchedEventHelper;

    /**
     * The JSON text built by preProcess from the unexpired children. createRequest sends it as the
     * POST body, so preProcess has to run first.
     */
    @Nullable private String mRequestBody;

    public ClickstreamBatchedEvent(@Nonnull final EventData eventData,
                                   @Nonnull final EventPolicy policy,
                                   @Nonnull final ClickstreamConfig clickstreamConfig,
                                   @Nonnull final BatchedEventConfig batchedEventConfig) {
        super(eventData, policy);

        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig, "batchedEventConfig");
        mBatchedEventHelper = new BatchedEventHelper(batchedEventConfig);

    }

    @Override
    public void setBody(@Nullable final String body) {
        // Drops the cached child lists and the prepared body. The next getChildEvents reloads from
        // persistence, and the next preProcess rebuilds the body.
        super.setBody(body);
        // Clear out this batch's cached view of the events and the prepared request body.
        mCachedChildEvents = null;
        mCachedUnexpiredChildEvents = null;
        mRequestBody = null;
    }

    @Override
    public List<EventData> getChildEvents(@Nonnull final EventPersistance eventPersistance) {
        // Loaded from persistence only once. Later calls return the same list until setBody resets
        // it.
        if (mCachedChildEvents == null) {
            // We cache an unmodifiable representation of the view so that any surprise modifications to it results in an exception.
            mCachedChildEvents = Collections.unmodifiableList(mBatchedEventHelper.getChildEvents(eventPersistance, this));
        }
        return mCachedChildEvents;
    }

    @Override
    public List<EventData> getUnexpiredChildEvents(@Nonnull final EventPersistance eventPersistance) {
        if (mCachedUnexpiredChildEvents == null) {
            // Built once from the cached child list, so it reflects the ages at the time of the
            // first call.
            mCachedUnexpiredChildEvents = Collections.unmodifiableList(filterToUnxpiredEvents(eventPersistance));
        }
        return mCachedUnexpiredChildEvents;
    }

    /**
     * Take in the list of child events from the database and return only back the child events that are not expired.
     *
     * @param persistence EventPersistence instance for access to disk.
     * @return the child events younger than the configured event expiry age.
     */
    private List<EventData> filterToUnxpiredEvents(@Nonnull final EventPersistance persistence) {
        final List<EventData> unexpiredEvents = Lists.newArrayListWithCapacity(getChildEvents(persistence).size());

        for (EventData child : getChildEvents(persistence)) {
            // The comparison is strict: with an expiry of 1000 ms, a child aged 999 ms is kept and
            // one aged 1000 ms is dropped.
            if (child.getAgeMillis() < mClickstreamConfig.getEventExpiryAgeMillis()) {
                unexpiredEvents.add(child);
            }
        }
        return unexpiredEvents;
    }

    @Override
    @Nullable
    protected EventResponse preProcess(@Nonnull final EventPersistance eventPersistance) {
        // A batch that is not ready yet is reported as skipped rather than failed.
        if (!isReady(eventPersistance)) {
            return EventResponse.forSkipped();
        }

        final List<EventData> unexpiredEvents = getUnexpiredChildEvents(eventPersistance);
        // If every child has expired, nothing is left to send, so this is a non-retriable failure
        // tagged "Expired".
        if (unexpiredEvents.isEmpty()) {
            return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Expired");
        } else {
            // cache the request body for the network request
            try {
                // A single child body that is not valid JSON fails the whole batch as
                // non-retriable "Parsing".
                mRequestBody = convertEventsToJsonObject(unexpiredEvents).toString();
            } catch (final JSONException e) {
                DLog.exceptionf(e);
                return EventResponse.forFailure(EventResponse.FailureType.NON_RETRIABLE, "Parsing");
            }

            // sending collection of events.
            DLog.devf("Clickstream: prepared %d events for sendoff", unexpiredEvents.size());
            // The base preProcess is only reached once the request body has been prepared.
            return super.preProcess(eventPersistance);
        }
    }

    private boolean isReady(@Nonnull final EventPersistance eventPersistance) {
        // Forcing overrides both limits.
        if (mBatchedEventConfig.shouldForceProcess()) {
            return true;
        }

        // This counts all children, expired ones included. With a max batch size of 50, a batch
        // holding 50 children is ready even if it was just created.
        if (getChildEvents(eventPersistance).size() >= mClickstreamConfig.getMaxBatchSize()) {
            return true;
        }

        // Uses the age of the batch event itself, not the age of its children.
        return getAgeMillis() >= mClickstreamConfig.getMaxBatchAgeMillis();
    }

    @Nonnull
    private static JSONObject convertEventsToJsonObject(final List<EventData> events) throws JSONException {
        // Produces {"EntryList":[child, ...], "currentClientTime":millis}. Each child body is
        // parsed and embedded as an object rather than as a string.
        final JSONArray entries = new JSONArray();
        for (EventData event : events) {
            entries.put(new JSONObject(event.getBody()));
        }
        final JSONObject body = new JSONObject();
        body.put("EntryList", entries);
        // Stamped when the body is serialized in preProcess, not when the request is actually
        // sent.
        body.put("currentClientTime", System.currentTimeMillis());
        return body;
    }

    @Nonnull
    @Override
    protected Request<Void> createRequest(@Nonnull final EventPersistance eventPersistance) throws RequestBuildException {
        // A background-priority JSON POST. When there is no session id, the session header value
        // is Optional.absent().
        final ATVRequestBuilder requestBuilder =
                ATVRequestBuilder.newBuilder()
                                 .setHttpMethod(Request.HttpMethod.POST)
                                 .setUrlPath(URL_PATH)
                                 .setRequestPriority(RequestPriority.BACKGROUND)

                                 .setHeaders(ImmutableMap.<String, Optional<String>>of(
                                         "Content-Type", Optional.of(JSON_CONTENT),
                                         "x-atv-session-id", Optional.fromNullable(getSessionId())
                                         ))
                                 .setBody(Request.Body.create(MediaType.parse(JSON_CONTENT), mRequestBody))

                                 .setResponseParser(new IgnoreResponseParser());

        // Events without a token key use the legacy filler auth; otherwise the token key
        // authenticates the request.
        return getTokenKey() == null
               ? requestBuilder.legacyBuildWithFillerAuth()
               : requestBuilder.setAuthentication(getTokenKey()).build();
    }

}
