/*
 * Turns each ad tracking audit ping into an AdIdentifier media event on the shared
 * MediaEventQueue. onAdTrackingAuditPingEvent wraps the ping in the nested event class, which
 * keeps the ping itself and reads its fields on each getter call. initialize and terminate do
 * nothing, so a ping is queued whenever the method is called, before or after either of them.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AdTrackingAuditPingEvent;
import com.google.common.base.Strings;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Queues an AdIdentifier media event for each ad tracking audit ping.
 */
public class AloysiusAdIdentifierReporterImpl implements AloysiusAdIdentifierReporter, MediaEventReporter {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    public AloysiusAdIdentifierReporterImpl(@Nonnull final MediaEventQueue mediaEventQueue) {
        mMediaEventQueue = checkNotNull(mediaEventQueue, "mediaEventQueue");
    }

    @Override
    public void initialize() {
        // Events come in through onAdTrackingAuditPingEvent; nothing to register.
    }

    @Override
    public void terminate() {
    }

    @Override
    public void onAdTrackingAuditPingEvent(@Nonnull final AdTrackingAuditPingEvent event) {
        // A null event throws here, before anything is added to the queue.
        checkNotNull(event, "event");
        mMediaEventQueue.add(new AdIdentifierMediaEvent(event));
    }

    /**
     * Holds the ping rather than copies of its fields, so every getter reads the ping's current
     * value.
     */
    static class AdIdentifierMediaEvent implements MediaEvent {
        private final AdTrackingAuditPingEvent mEvent;

        AdIdentifierMediaEvent(@Nonnull final AdTrackingAuditPingEvent event) {
            mEvent = event;
        }

        public long getPlaybackPositionMs() {
            // The ping's playback position, as its total milliseconds.
            return mEvent.getPlaybackPosition().getTotalMilliseconds();
        }

        @Nonnull
        public String getAuditPingUrl() {
            return mEvent.getAuditPingUrl();
        }

        @Nonnull
        public String getAdAgency() {
            // This and the other id getters turn a null field into an empty string, so readers of
            // the queue never get null from them; the audit ping URL is passed on as the ping
            // gives it.
            return Strings.nullToEmpty(mEvent.getAdAgency());
        }

        @Nonnull
        public String getConsumptionId() {
            return Strings.nullToEmpty(mEvent.getConsumptionId());
        }

        @Nonnull
        public String getUserWatchSessionId() {
            return Strings.nullToEmpty(mEvent.getUserWatchSessionId());
        }

        @Nonnull
        public String getPrimitiveSessionId() {
            return Strings.nullToEmpty(mEvent.getPrimitiveSessionId());
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.AdIdentifier;
        }
    }
}
