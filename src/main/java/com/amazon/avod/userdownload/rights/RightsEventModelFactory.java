/*
 * Maps licensing event data to runnable events and builds the event data the rights manager
 * queues. initialize must run before createEvent: it creates the two retry policies under an
 * initialization latch, and createEvent checks that latch before dispatching on the event name.
 * Consume events get a default policy, while single and bulk release events share one release
 * policy that reports completion to the listener passed in. The static builders serialize their
 * parameters to a JSON body that the event classes later parse back.
 */
package com.amazon.avod.userdownload.rights;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.DeprecatedEvent;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.licensing.LicensingConstants;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.JSONUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides methods for building EventData objects that can be queued for processing and then emitted by the EventManager.
 */
class RightsEventModelFactory implements EventModelFactory {

    /**
     * Shared retry count for both policies built in initialize.
     */
    private static final int POLICY_MAX_RETRIES = 3;

    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Set only in initialize; createEvent relies on the latch check so it never hands out events
     * with a null policy.
     */
    private EventPolicy mConsumeContentPolicy;
    private EventPolicy mReleaseRightsPolicy;


    public void initialize(@Nonnull final RightsManager.ReleaseRightsEventCompletionListener releaseRightsEventCompletionListener) {
        // The latch is started with a ten-second limit before the policies are assigned and
        // completed after they are.
        mInitializationLatch.start(10, TimeUnit.SECONDS);
        mConsumeContentPolicy = new DefaultEventPolicy(POLICY_MAX_RETRIES);
        mReleaseRightsPolicy = new ReleaseRightsPolicy(releaseRightsEventCompletionListener, POLICY_MAX_RETRIES);
        mInitializationLatch.complete();
    }

    @Nonnull
    @Override
    public Event createEvent(@Nonnull final EventData eventData) {
        Preconditions.checkNotNull(eventData, "eventData");
        mInitializationLatch.checkInitialized();
        // Names are matched against the LicensingEventName constant names written by the static
        // builders; any other name becomes a DeprecatedEvent.
        if (LicensingConstants.LicensingEventName.Consume.name().equals(eventData.getName())) {
            return new ConsumeContentEvent(eventData, mConsumeContentPolicy);
        } else if (LicensingConstants.LicensingEventName.Release.name().equals(eventData.getName())) {
            return new ReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        } else if (LicensingConstants.LicensingEventName.BulkRelease.name().equals(eventData.getName())) {
            return new BulkReleaseRightsEvent(eventData, mReleaseRightsPolicy);
        }

        return new DeprecatedEvent(eventData);
    }

    /**
     * Builds an EventData object for consuming content.
     */
    @Nonnull
    public static EventData createConsumeEventData(
            @Nonnull final String titleId,
            @Nullable final String sessionId
    ) {
        // contentConsumptionTime is fixed here, when the event data is built, as epoch
        // milliseconds; ConsumeContentEvent adds a separate send-time stamp.
        final ImmutableMap<String, String> params = ImmutableMap.<String, String>builder()
                .put("asin", titleId)
                .put("version", "1")
                .put("consumptionType", "DOWNLOAD")
                .put("contentConsumptionTime", String.valueOf(new Date().getTime()))
                .build();
        // Authenticates as the current household profile, unlike the release events, which use the
        // account of the customer id passed in.
        return new BaseEventData(
                EventType.Licensing,
                LicensingConstants.LicensingEventName.Consume.name(),
                sessionId,
                EventPriority.High,
                titleId,
                JSONUtils.getMapAsJsonString(params),
                TokenKey.forCurrentProfile(Identity.getInstance().getHouseholdInfo())
        );
    }

    /**
     * Builds an EventData object for releasing content.
     */
    @Nonnull
    public static EventData createReleaseEventData(
            @Nonnull final String titleId,
            @Nonnull final String packageName,
            @Nonnull final String customerId,
            @Nullable final String sessionId
    ) {
        // The keys asin, packageName and customerId are the ones ReleaseRightsEvent reads back in
        // its constructor.
        final ImmutableMap<String, String> params = ImmutableMap.<String, String>builder()
                .put("asin", titleId)
                .put("packageName", packageName)
                .put("customerId", customerId)
                .build();
        return new BaseEventData(
                EventType.Licensing,
                LicensingConstants.LicensingEventName.Release.name(),
                sessionId,
                EventPriority.High,
                titleId,
                JSONUtils.getMapAsJsonString(params),
                TokenKey.forAccount(customerId)
        );
    }

    /**
     * Builds an EventData object for bulk-releasing content for a given customer
     */
    @Nonnull
    public static EventData createBulkReleaseEventData(
            @Nonnull final String customerId,
            @Nullable final String sessionId
    ) {
        // Only customerId and version are put in the body; BulkReleaseRightsEvent strips
        // customerId before the request, so version=2 is the only URL parameter.
        final ImmutableMap<String, String> params = ImmutableMap.<String, String>builder()
                .put("customerId", customerId)
                .put("version", "2")
                .build();
        // The title id is null because this event targets a customer rather than a single title.
        return new BaseEventData(
                EventType.Licensing,
                LicensingConstants.LicensingEventName.BulkRelease.name(),
                sessionId,
                EventPriority.High,
                null,
                JSONUtils.getMapAsJsonString(params),
                TokenKey.forAccount(customerId)
        );
    }

}
