/*
 * Turns a queued bulk-release event into a background HTTP call to the licensing
 * ReleaseLicensesForDevice path, authenticated as the account named in the event body. The body's
 * JSON is flattened into URL parameters, with customerId pulled out to pick the token, and the
 * session id is forwarded as a header. ReleaseRightsResponseParser checks the reply, and transport
 * failures are reported as retriable.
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
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Projection of the ServiceCallEvent with added support for retrieving the customer id.  Only used with V2 of the event family.
 */
class BulkReleaseRightsEvent extends ServiceCallV2Event<Void> {
    private static final String PATH = "/cdp/licensing/ReleaseLicensesForDevice";

    public BulkReleaseRightsEvent(@Nonnull final EventData eventData, @Nonnull final EventPolicy policy) {
        super(eventData, policy);
    }

    @Nonnull
    @Override
    protected Request<Void> createRequest(@Nonnull final EventPersistance persistedData) throws RequestBuildException {
        final Map<String, String> params = JSONUtils.transformStringBodyToHash(getBody());
        // customerId is removed, not just read, so it feeds only the auth token and is not sent as
        // a URL parameter; a body built by createBulkReleaseEventData, {customerId: C, version:
        // 2}, leaves just version=2 in the query.
        final String customerId = params.remove("customerId");

        if (Strings.isNullOrEmpty(customerId)) {
            // Can't recover from this!
            throw new RequestBuildException("Missing customerId");
        }

        // A null session id becomes an absent Optional rather than a null map value, which
        // ImmutableMap would reject.
        final ImmutableMap<String, Optional<String>> headersToForward = ImmutableMap.<String, Optional<String>>of(
                "x-atv-session-id",
                Optional.fromNullable(getSessionId())
        );

        return ATVRequestBuilder.newBuilder()
                .setUrlPath(PATH)
                .setAuthentication(TokenKey.forAccount(customerId))
                .setHeaders(headersToForward)
                .setUrlParamMap(params)
                .setResponseParser(new ReleaseRightsResponseParser())
                .setRequestPriority(RequestPriority.BACKGROUND)
                .build();
    }

    /**
     * Every transport failure is marked retriable, with a category taken from the failing
     * component in the exception.
     */
    @Nullable
    @Override
    protected EventResponse postProcessFailure(@Nonnull final EventPersistance persistedData, @Nonnull final BoltException ex) {
        return EventResponse.forFailure(EventResponse.FailureType.RETRIABLE, toFailureCategory(ex.getComponent()));
    }
}
