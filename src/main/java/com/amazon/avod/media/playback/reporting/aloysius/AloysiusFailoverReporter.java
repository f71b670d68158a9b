/*
 * Reports CDN switches and live streaming restarts as failover media events on a media event
 * queue. When a content management event bus is given, the reporter registers its @Subscribe
 * handlers on initialize and unregisters them on terminate. Both handlers reduce their event to a
 * rule id plus the old and new identifiers and queue the event that createMediaEvent builds from
 * them. The event stores nulls as given, but its getters return empty strings in their place.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.LiveStreamingRestartEvent;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class AloysiusFailoverReporter implements MediaEventReporter {

    @Nonnull
    private final MediaEventQueue mMediaEventQueue;
    @Nullable
    private final ContentManagementEventBus mEventBus;

    public AloysiusFailoverReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nullable final ContentManagementEventBus eventBus) {
        this.mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
        this.mEventBus = eventBus;
    }

    @Override
    public void initialize() {
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
    }

    /**
     * Synchronized on the reporter, so this handler and the restart handler never run at the same
     * time; the session ids of the old and new content URLs become the from and to consumption
     * ids.
     */
    @Subscribe
    public synchronized void handleCdnSwitchedEvent(final CdnSwitchedEvent event) {
        mMediaEventQueue.add(createMediaEvent(
                event.getFailoverRuleId(),
                event.getOldContentUrl().getSessionId(),
                event.getNewContentUrl().getSessionId()));
    }

    /**
     * For restarts the old and new URL set ids fill the from and to consumption ids.
     */
    @Subscribe
    public synchronized void handleLiveStreamingRestartEvent(final LiveStreamingRestartEvent event) {
        mMediaEventQueue.add(createMediaEvent(
                event.getFailoverRuleId(),
                event.getOldUrlSetId(),
                event.getContentUrlSetId()));
    }

    /**
     * Package-private, and any argument may be null because the event's getters replace null with
     * an empty string.
     */
    MediaEvent createMediaEvent(@Nullable final String ruleId, @Nullable final String fromConsumptionId, @Nullable final String toConsumptionId) {
        return new FailoverMediaEvent.Builder()
                .ruleId(ruleId)
                .fromConsumptionId(fromConsumptionId)
                .toConsumptionId(toConsumptionId)
                .build();
    }

    /**
     * Immutable failover event, copied from its builder at construction.
     */
    static class FailoverMediaEvent implements MediaEvent {

        private final String mRuleId;
        private final String mFromConsumptionId;
        private final String mToConsumptionId;

        private FailoverMediaEvent(@Nonnull final Builder builder) {
            checkNotNull(builder, "builder");
            this.mRuleId = builder.mRuleId;
            this.mFromConsumptionId = builder.mFromConsumptionId;
            this.mToConsumptionId = builder.mToConsumptionId;
        }

        @Nonnull
        public String getRuleId() {
            // Returns an empty string in place of null, so consumers never receive null for the
            // rule id.
            return Strings.nullToEmpty(mRuleId);
        }

        @Nonnull
        public String getFromConsumptionId() {
            return Strings.nullToEmpty(mFromConsumptionId);
        }

        @Nonnull
        public String getToConsumptionId() {
            return Strings.nullToEmpty(mToConsumptionId);
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Failover;
        }

        static class Builder {

            /**
             * Public, so they can be set directly as well as through the chained setters; build
             * copies whatever values they hold.
             */
            public String mRuleId;
            public String mFromConsumptionId;
            public String mToConsumptionId;

            public Builder ruleId(@Nullable final String ruleId) {
                mRuleId = ruleId;
                return this;
            }

            public Builder fromConsumptionId(@Nullable final String consumptionId) {
                mFromConsumptionId = consumptionId;
                return this;
            }

            public Builder toConsumptionId(@Nullable final String consumptionId) {
                mToConsumptionId = consumptionId;
                return this;
            }

            MediaEvent build() {
                return new FailoverMediaEvent(this);
            }
        }
    }
}
