/*
 * Reports audio track selections as Track media events on a queue, driven by EventBus events
 * delivered through the playback event transport. After initialize registers this handler, the
 * first playback start event reports the initial track once. Each audio track change event then
 * reports the newly selected track. Both paths fill the nested Builder, which wraps a Track in an
 * AudioTrackEvent. terminate unregisters the handler.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.playback.event.playback.AudioTrackChangeEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.qos.reporter.TrackType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Report the initial and changed audio track information
 */
public class AloysiusAudioTrackReporter implements MediaEventReporter {

    private final MediaEventQueue mMediaEventQueue;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Set by the first start event and never reset, so any later start event on this instance is
     * ignored, even after terminate and initialize.
     */
    private boolean mIsPlaybackStartProcessed = false;

    public AloysiusAudioTrackReporter(@Nonnull final MediaEventQueue mediaEventQueue, @Nonnull final PlaybackEventTransport playbackEventTransport) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
    }

    @Override
    public void initialize() {
        mPlaybackEventTransport.registerEventBusHandler(this);
    }

    @Override
    public void terminate() {
        mPlaybackEventTransport.unregisterEventBusHandler(this);
    }

    /**
     * Reports the initial audio track once the playback start event from EventBus is received
     */
    @Subscribe
    public synchronized void handlePlaybackStartEvent(@Nonnull final PlaybackStartEvent playbackStartEvent) {
        if (!mIsPlaybackStartProcessed) {
            // For the initial track, the playback session id serves as the consumption id.
            reportAudioTrackEvent(TrackType.Audio, playbackStartEvent.getPlaybackSessionId(), playbackStartEvent.getAudioTrackId(),
                    playbackStartEvent.getLanguageCode());
            mIsPlaybackStartProcessed = true;
        }
    }

    /**
     * Audio track change event listener
     */
    @Subscribe
    public void handleAudioTrackChangeEvent(@Nonnull final AudioTrackChangeEvent audioTrackChangeEvent) {
        // Every change event is queued, even one that selects the same track again.
        reportAudioTrackEvent(TrackType.Audio, audioTrackChangeEvent.getConsumptionId(), audioTrackChangeEvent.getAudioTrackId(),
                audioTrackChangeEvent.getLanguageCode());
    }

    private void reportAudioTrackEvent(@Nonnull final TrackType trackType,
                                       @Nullable final String consumptionId,
                                       @Nullable final String trackId,
                                       @Nullable final String languageCode) {
        AudioTrackEvent.Builder audioTrackEventBuilder = new AudioTrackEvent.Builder();
        // Only the track type is required; the other values may be null and pass straight into the
        // Track.
        audioTrackEventBuilder.trackType(trackType)
                .consumptionId(consumptionId)
                .languageCode(languageCode)
                .trackId(trackId);
        mMediaEventQueue.add(audioTrackEventBuilder.build());
    }

    /**
     * Event centric to track type information consumers are listening during playback
     */
    static class AudioTrackEvent implements MediaEvent {

        @Nonnull
        private final Track mTrack;

        private AudioTrackEvent(final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mTrack = builder.mTrack;
        }

        @Nonnull
        public Track getTrack() {
            return mTrack;
        }

        @Nonnull
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Track;
        }

        /**
         * Common model to capture all the track information playback consumers are listening for
         */
        static class Track {
            /**
             * These fields are not final, but only the constructor assigns them.
             */
            @Nonnull
            private TrackType mType;
            @Nullable
            private String mConsumptionId;
            @Nullable
            private String mTrackId;
            @Nullable
            private String mLanguage;

            private Track(@Nonnull final TrackType type, @Nullable final String consumptionId, @Nullable final String trackId,
                 @Nullable final String language) {
                Preconditions.checkNotNull(type, "type");
                mType = type;
                mConsumptionId = consumptionId;
                mTrackId = trackId;
                mLanguage = language;
            }

            /**
             * When serialized with Jackson, the type is written under the "_type" key. The other
             * getters keep their bean names: consumptionId, trackId and language.
             */
            @JsonProperty("_type")
            @Nonnull
            public TrackType getType() {
                return mType;
            }

            @Nullable
            public String getConsumptionId() {
                return mConsumptionId;
            }

            @Nullable
            public String getTrackId() {
                return mTrackId;
            }

            @Nullable
            public String getLanguage() {
                return mLanguage;
            }


        }

        static class Builder {
            /**
             * Filled by build before the event is constructed, and the event's constructor reads
             * it from here.
             */
            public Track mTrack;
            private TrackType mType;
            private String mConsumptionId;
            private String mLanguage;
            private String mTrackId;

            public Builder trackType(@Nonnull final TrackType trackType) {
                // A null type fails here. If trackType is never called, the Track constructor
                // throws instead.
                mType = Preconditions.checkNotNull(trackType, "type");
                return this;
            }

            public Builder consumptionId(@Nullable final String consumptionId) {
                mConsumptionId = consumptionId;
                return this;
            }

            public Builder languageCode(@Nullable final String languageCode) {
                mLanguage = languageCode;
                return this;
            }

            public Builder trackId(@Nullable final String trackId) {
                mTrackId = trackId;
                return this;
            }

            /**
             * Each call creates a new Track from the current builder values, so repeated builds
             * yield separate Track instances.
             */
            MediaEvent build() {
                mTrack = new Track(mType, mConsumptionId, mTrackId, mLanguage);
                return new AudioTrackEvent(this);
            }

        }
    }
}
