package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.qos.internal.QOSEventConfig;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract work for all qos event-classes to share.
 *
 * Subclasses need to:
 * - Provide their form params by implementing {@link #getFormParams(EventPersistance)}.
 * - Specify a config used for retrieving wan/policyRetries configs.
 *
 * @see QOSEventConfig
 */
public abstract class QOSBaseEvent extends ServiceCallV2Event<Void> {
    /** Constant value for the ReportEvent operation. */
    private static final String PATH = "/cdp/usage/ReportEvent";

    /** Configuration common to all qos batch/immediate events. */
    protected final QOSEventConfig mEventConfig;

    /** Creates a qos event using the provided persisted data & policy. */
    public QOSBaseEvent(@Nonnull final EventData data, @Nonnull final EventPolicy policy,
            @Nonnull final QOSEventConfig eventConfig) {
        super(data, policy);
        mEventConfig = eventConfig;
    }

    /**
     * Returns a skipped response when the connection does not allow sending. Otherwise it returns
     * null.
     */
    @Nullable
    @Override
    protected EventResponse preProcess(@Nonnull final EventPersistance persistance) {
        // Over WAN, sending depends on config; otherwise any data connection is enough
        boolean canSend = mNetworkConnectionManager.hasWANConnection() ?
                mEventConfig.getSendBatchEventsOverWAN() : mNetworkConnectionManager.hasDataConnection();

        if (!canSend) {
            return EventResponse.forSkipped();
        }

        return null;
    }

    @Override
    protected Request<Void> createRequest(final EventPersistance persistance) throws RequestBuildException {
        // The subclass params are copied into a new map so the common params can be added to it.
        final Map<String, String> formParams = new HashMap<>();
        formParams.putAll(getFormParams(persistance));

        // These puts come after putAll, so they replace any subclass value under the same key.
        formParams.put("version", "1");
        // This is the time the request is built, in epoch milliseconds, not the time the event
        // happened. Each retry builds a new request and so gets a new value.
        formParams.put("clientTime", String.valueOf(System.currentTimeMillis()));

        DLog.devf("Creating request for %s event: %s", getClass().getSimpleName(), formParams);

        final ATVRequestBuilder requestBuilder = ATVRequestBuilder.<Void>newBuilder()
                .setHttpMethod(Request.HttpMethod.POST)
                .setUrlPath(PATH)
                .setRequestPriority(RequestPriority.BACKGROUND)
                .setHeaders(ImmutableMap.of("x-atv-session-id", Optional.fromNullable(getSessionId())))
                .setBody(Request.Body.createFormBody(formParams))
                .setResponseParser(new IgnoreResponseParser());
        // With no token key the request uses filler auth. Otherwise it authenticates with that
        // key.
        return (getTokenKey() == null) ? requestBuilder.legacyBuildWithFillerAuth() : requestBuilder.setAuthentication(
                getTokenKey()).build();
    }

    /**
     * Returns the form params specific to this event.
     *
     * @param persistance The persisted data for the event.
     */
    @Nonnull
    protected abstract Map<String, String> getFormParams(@Nonnull EventPersistance persistance);
}
