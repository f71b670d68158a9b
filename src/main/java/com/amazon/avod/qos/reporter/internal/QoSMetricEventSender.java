/*
 * Filters QoS events and queues the remaining ones with the EventManager. send drops event names
 * in the block set and, when the config asks for it, every event from the SDK player. Otherwise it
 * stamps the name as the builder's event type, builds the Metrics, and picks the immediate or
 * normal QoS event type by name. It attaches a profile token when the identity has a current user,
 * then queues the event asynchronously at MediumLow priority.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.data.BaseEventData;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.metrics.Metrics;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Queues QoS events with the event manager.
 */
public class QoSMetricEventSender {
    private final EventManager mEventManager;
    /**
     * Event names that are silently dropped, read from the config as the blacklisted generic
     * events.
     */
    private final Set<String> mEventBlacklist;
    /**
     * Event names that are queued as QOS_IMMEDIATE instead of QOS.
     */
    private final Set<String> mImmediateEvents;
    private final boolean mShouldDropQoSEventsForSdkPlayer;
    private final boolean mIsSdkPlayer;
    private final AndroidIdentity mIdentity;

    /**
     * Load instance from static references to required internal dependencies.
     *
     * @param eventManager The event manager
     * @param config       The config for current dependencies
     */
    public QoSMetricEventSender(
            @Nonnull final EventManager eventManager, @Nonnull final QoSConfig config) {
        // Reads the config values and shared-dependency flags once, at construction. The two
        // booleans stay fixed for the life of this sender.
        this(
            eventManager,
            config.getBlacklistedGenericEvents(),
            config.getImmediateUploadEvents(),
            config.shouldDropQoSEventsForSdkPlayer(),
            MediaSystemSharedDependencies.getInstance().isSDKPlayer(),
            MediaSystemSharedDependencies.getInstance().getIdentity());
    }

    /**
     * Takes every dependency directly. Only identity is null-checked here.
     */
    QoSMetricEventSender(
            @Nonnull final EventManager eventManager, @Nonnull final Set<String> eventBlacklist, @Nonnull final Set<String> immediateEvents, boolean shouldDropQoSEventsForSdkPlayer,
            boolean isSdkPlayer, @Nonnull AndroidIdentity identity) {
        mEventManager = eventManager;
        mEventBlacklist = eventBlacklist;
        mImmediateEvents = immediateEvents;
        mShouldDropQoSEventsForSdkPlayer = shouldDropQoSEventsForSdkPlayer;
        mIsSdkPlayer = isSdkPlayer;
        mIdentity = Preconditions.checkNotNull(identity, "identity");
    }

    /**
     * Queues an event using the event manager.
     *
     * @param eventName Event name that uniquely identifies the event.
     * @param metrics   Event metrics (payload).
     */
    public void send(
            @Nonnull final String eventName, @Nullable final String applicationSessionId, @Nonnull final MetricsBuilder metrics) {
        Preconditions.checkNotNull(eventName);
        Preconditions.checkNotNull(metrics);

        // Blocked names return before the builder is touched or built.
        if (mEventBlacklist.contains(eventName)) {
            return;
        }

        // Events are dropped only when both flags are true: the player is the SDK player and the
        // config asks for dropping.
        if (mIsSdkPlayer && mShouldDropQoSEventsForSdkPlayer) {
            DLog.devf("Dropping QoS event of type %s", eventName);
            return;
        }

        // Sets the event type on the caller's builder, which changes that builder, and then builds
        // the payload from it.
        Metrics m = metrics.eventType(eventName).build();

        final EventType type;
        if (mImmediateEvents.contains(eventName)) {
            type = EventType.QOS_IMMEDIATE;
        } else {
            type = EventType.QOS;
        }

        // Stays null unless the identity is initialized and has a current user, and in that case
        // the event carries no token key.
        TokenKey tokenKey = null;

        if (mIdentity.isInitialized() && mIdentity.getHouseholdInfo().getCurrentUser().isPresent()) {
            tokenKey = TokenKey.forCurrentProfile(mIdentity.getHouseholdInfo());
        }

        final BaseEventData event =
                new BaseEventData(type, m.getEventType(), applicationSessionId, EventPriority.MediumLow, m.getTitleId(), m.getJsonString(), tokenKey);

        DLog.devf("Queuing QoS event %s", event);
        mEventManager.queueEventAsync(event);
    }
}
