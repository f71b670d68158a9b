/*
 * Sends a stored customer feedback event to the discovery feedback endpoint as a background GET
 * request. The event framework calls createRequest with the persistence store. The event's body
 * string is turned into URL query parameters. The response is discarded through an ignoring
 * parser, and the request is authenticated with the event's own token key.
 */
package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.ServiceCallV2Event;
import com.amazon.avod.http.ATVRequestBuilder;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.net.IgnoreResponseParser;
import com.amazon.avod.util.JSONUtils;
import com.amazon.bolthttp.Request;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Represents an event generated from user attempting to download suggested title but want to provide feedback that
 * they either did not want the title
 */
public class ReadyNowSuggestionsEvent extends ServiceCallV2Event<Void> {

    private static final String PATH = "/cdp/discovery/RecordExplicitCustomerFeedback";

    public ReadyNowSuggestionsEvent(@Nonnull final EventData model, @Nonnull final EventPolicy policy) {
        super(model, policy);
    }

    @Override
    @Nonnull
    protected Request<Void> createRequest(@Nonnull final EventPersistance eventPersistance)
            throws RequestBuildException {
        // The body is parsed as JSON into string pairs, and each key/value becomes a query
        // parameter, because a GET request carries no body.
        final HashMap<String, String> paramMap = JSONUtils.transformStringBodyToHash(getBody());

        return ATVRequestBuilder.newBuilder()
                .setHttpMethod(Request.HttpMethod.GET)
                .setUrlPath(PATH)
                .setResponseParser(new IgnoreResponseParser())
                .setRequestPriority(RequestPriority.BACKGROUND)
                .setUrlParamMap(paramMap)
                .setAuthentication(this.getTokenKey())
                .build();
    }

}
