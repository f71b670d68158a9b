/*
 * Subscribes to the playback event transport and, for each playback start event, enqueues one
 * PlayerHeuristic media event. That event carries the start event's heuristics settings id as the
 * treatment and Miyagi as the platform. initialize registers this object as an event bus handler
 * and terminate unregisters it; without a transport both do nothing and nothing is ever reported.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.HeuristicPlatform;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registers with the {@link PlaybackEventTransport} to receive playback start events.
 * Player heuristic treatment data is extracted and a Player Heuristic event is created.
 */
public class AloysiusPlayerHeuristicReporter implements MediaEventReporter {
    @Nonnull
    private final MediaEventQueue mMediaEventQueue;

    /**
     * May be null, in which case this reporter never receives events.
     */
    @Nullable
    private final PlaybackEventTransport mPlaybackEventTransport;

    /**
     * @param mediaEventQueue The MediaEventQueue to enqueue events into
     * @param playbackEventTransport The event transport that this reporter will subscribe for events with.
     */
    public AloysiusPlayerHeuristicReporter(@Nonnull final MediaEventQueue mediaEventQueue,
            @Nullable final PlaybackEventTransport playbackEventTransport) {
        this.mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        this.mPlaybackEventTransport = playbackEventTransport;
    }

    @Override
    public void initialize() {
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public void terminate() {
        if (mPlaybackEventTransport != null) {
            mPlaybackEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Guava's Subscribe marks this as the method the event bus calls for PlaybackStartEvent posts
     * once initialize has registered this object.
     */
    @Subscribe
    public void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        // The settings id may be null and is passed through unchanged, while the platform is the
        // same constant for every event.
        reportAloysiusPlayerHeuristicEvent(playbackStartEvent.getHeuristicsSettingsId(), HeuristicPlatform.Miyagi);
    }


    /**
     * Report Aloysius treatment data
     *
     * @param treatment PlayerHeuristic treatment string
     * @param platform  PlayerHeuristic current platform, Miyagi
     */
    private void reportAloysiusPlayerHeuristicEvent(@Nullable final String treatment, @Nonnull final HeuristicPlatform platform) {
        final AloysiusPlayerHeuristicEvent.Builder builder = new AloysiusPlayerHeuristicEvent.Builder();
        builder.treatment(treatment);
        builder.platform(platform);

        // Each start event adds one event, so repeated start events enqueue repeated events.
        mMediaEventQueue.add(builder.build());
    }

    /**
     * Media event definition for the Player Heuristic event.
     */
    static class AloysiusPlayerHeuristicEvent implements MediaEvent {

        /**
         * Null when the start event carried no heuristics settings id.
         */
        @Nullable
        private final String mTreatment;

        @Nonnull
        private final HeuristicPlatform mPlatform;

        @Nullable
        public String getTreatment() {
            return mTreatment;
        }

        @Nonnull
        public HeuristicPlatform getPlatform() {
            return mPlatform;
        }

        /**
         * Copies the Builder's values once; the event does not change after construction.
         */
        private AloysiusPlayerHeuristicEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mTreatment = builder.mTreatment;
            mPlatform = builder.mPlatform;
        }

        @Override
        public MediaEventType getMediaEventType() {
            // Marks every event of this class with the PlayerHeuristic type, distinct from the
            // Interface type used by interface events.
            return MediaEventType.PlayerHeuristic;
        }

        /**
         * Private, so only reportAloysiusPlayerHeuristicEvent builds these events. treatment
         * accepts null, while platform is null-checked.
         */
        private static class Builder {

            private String mTreatment;

            private HeuristicPlatform mPlatform;

            private Builder treatment(@Nullable final String treatment) {
                this.mTreatment = treatment;
                return this;
            }

            private Builder platform(@Nonnull final HeuristicPlatform platform) {
                Preconditions.checkNotNull(platform, " PlayerHeuristic Platform");
                this.mPlatform = platform;
                return this;
            }

            MediaEvent build() {
                return new AloysiusPlayerHeuristicEvent(this);
            }
        }

    }
}
