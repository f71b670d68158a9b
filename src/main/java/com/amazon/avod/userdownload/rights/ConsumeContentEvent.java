/*
 * Sends a queued consume event to the licensing ConsumeContent path as a background request whose
 * response body is ignored. The event body's JSON becomes URL parameters, stamped with the current
 * client time, and the session id is forwarded as a header. Authentication uses the event's token
 * key when one is set.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventResponse;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Projection of the ServiceCallEvent targeting the licensing ConsumeContent path.
 */
class ConsumeContentEvent extends ServiceCallV2Event<Void> {
    private static final String PATH = "/cdp/licensing/ConsumeContent";
    private static final String CLIENT_CURRENT_TIME_KEY = "currentClientTime";

    public ConsumeContentEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);
    }

    @Nonnull
    @Override
    protected Request<Void> createRequest(@Nonnull final EventPersistance persistedData) throws RequestBuildException {
        final Map<String, String> params = JSONUtils.transformStringBodyToHash(getBody());
        // Stamped when the request is built, unlike contentConsumptionTime, which is fixed when
        // the event data is created, so a request built after a delay carries both the original
        // consumption time and the send time; each call to createRequest refreshes this value.
        params.put(CLIENT_CURRENT_TIME_KEY, String.valueOf(System.currentTimeMillis()));

        final ImmutableMap<String, Optional<String>> headersToForward = ImmutableMap.<String, Optional<String>>of(
                "x-atv-session-id",
                Optional.fromNullable(getSessionId())
        );

        final ATVRequestBuilder requestBuilder = ATVRequestBuilder.newBuilder()
                .setUrlPath(PATH)
                .setHeaders(headersToForward)
                .setUrlParamMap(params)
                .setResponseParser(new IgnoreResponseParser())
                .setRequestPriority(RequestPriority.BACKGROUND);

        // Events carrying no token key take the legacy filler-auth build path instead of
        // setAuthentication.
        if (getTokenKey() == null) {
            return requestBuilder.legacyBuildWithFillerAuth();
        } else {
            return requestBuilder.setAuthentication(getTokenKey()).build();
        }
    }

    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance persistedData, @Nonnull final BoltException ex) {
        // Any BoltException is reported as retriable, with a category from the failing component.
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(ex.getComponent()));
    }
}
