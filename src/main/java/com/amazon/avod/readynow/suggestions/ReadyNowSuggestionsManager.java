package com.amazon.avod.readynow.suggestions;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Coordinates interaction between feature and user for suggested titles for ReadyNow
 */
public class ReadyNowSuggestionsManager {

    private final EventManager mEventManager;

    public ReadyNowSuggestionsManager() {
        this(EventManager.getInstance());
    }

    /**
     * Package-private so an EventManager can be injected; the public constructor uses the shared
     * instance.
     */
    ReadyNowSuggestionsManager(@Nonnull final EventManager eventManager) {
        mEventManager = Preconditions.checkNotNull(eventManager, "eventManager");
    }

    /**
     * Provide feedback to Discovery service that customer does not want to download the given title.
     * @param titleId Title customer does not want to download
     * @param customerId Customer the title is being downloaded for
     * @param profileId profile id customer is currently using
     */
    public void reportDoNotDownload(@Nonnull String titleId, @Nonnull String customerId,
        @Nonnull Optional<String> profileId) {
        // Runs first so a null title fails with the "asin" message. Otherwise ImmutableMap.of
        // would reject the null value later.
        Preconditions.checkNotNull(titleId, "asin");

        // The title id is sent twice: as the event's title id and as the "asin" URL parameter.
        EventData eventData = ReadyNowSuggestionsEventModelFactory.createReadyNowSuggestionEventData(titleId, customerId,
                profileId,
                ImmutableMap.of("feedbackType", "DO_NOT_DOWNLOAD", "version", "2", "context", "readynow", "asin", titleId));
        // Returns before the request is sent. Delivery follows the event manager's policy.
        mEventManager.processEventAsync(eventData);
    }
}
