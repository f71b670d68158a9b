/*
 * Builds the stored data for a ready-now suggestion feedback event and turns such data back into a
 * sendable ReadyNowSuggestionsEvent. Callers first create the data with the static builder. It
 * picks a profile-scoped or account-scoped token key and serializes the feedback arguments to a
 * JSON string. The event framework later passes that data to createEvent. One shared instance is
 * created lazily through a holder class.
 */
package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Optional;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates event data for the feedback event to indicate that the customer does not want to download a title
 */
public class ReadyNowSuggestionsEventModelFactory implements EventModelFactory {

    private static final String EVENT_NAME = "ReadyNowSuggestion";

    @Override
    @Nullable
    public Event createEvent(@Nonnull final EventData eventData) {
        return new ReadyNowSuggestionsEvent(eventData, new DefaultEventPolicy());
    }

    public static EventData createReadyNowSuggestionEventData(String titleId, String customerId,
            Optional<String> profileId, Map<String, String> eventArgs)
    {
        // With a profile present, the token authenticates as that profile of the customer; without
        // one, it authenticates as the whole account.
        TokenKey tokenKey = profileId.isPresent()
                ? TokenKey.forProfile(customerId, profileId.get())
                : TokenKey.forAccount(customerId);

        // The argument map is stored as one JSON string, so every value must be a string. The
        // event is queued at medium priority.
        return new BaseEventData(EventType.READY_NOW_SUGGESTION, EVENT_NAME,
                "", EventPriority.Medium, titleId, JSONUtils.getMapAsJsonString(eventArgs), tokenKey);
    }

    public static ReadyNowSuggestionsEventModelFactory getInstance() {
        return Holder.INSTANCE;
    }

    private ReadyNowSuggestionsEventModelFactory() {

    }

    /**
     * The JVM initializes Holder only when getInstance first reads INSTANCE, so the singleton is
     * created lazily and exactly once without explicit locking.
     */
    private static class Holder {

        private static final ReadyNowSuggestionsEventModelFactory INSTANCE = new ReadyNowSuggestionsEventModelFactory();

        private Holder() {
        }
    }
}
