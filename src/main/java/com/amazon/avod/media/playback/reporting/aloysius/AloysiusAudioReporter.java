/*
 * Turns device volume into Audio media events on a shared queue, with each value scaled to a whole
 * percent from 0 to 100. The constructor starts listening at once through initialize. Volume
 * changes queue an event only when the value actually changes, while produce queues the current
 * volume on demand. terminate stops the volume manager from listening.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Report the audio volume
 */
public class AloysiusAudioReporter implements VolumeChangeListener, MediaEventProducer {

    private final MediaEventQueue mMediaEventQueue;
    private final VolumeManager mVolumeManager;

    public AloysiusAudioReporter(@Nonnull final MediaEventQueue mediaEventQueue,
                                 @Nonnull final VolumeManager volumeManager) {
        mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        mVolumeManager = Preconditions.checkNotNull(volumeManager, "volumeManager");
        // Both fields are assigned before listening starts, so early callbacks find them set.
        initialize();
    }

    @Override
    public void initialize() {
        mVolumeManager.startListening(this);
    }

    @Override
    public void terminate() {
        mVolumeManager.stopListening();
    }

    @Override
    public void onVolumeChange(final int fromVolume, final int toVolume) {
        // A change to the same value queues nothing.
        if (fromVolume != toVolume) {
            addEventToQueue(toVolume);
        }
    }

    @Override
    public void produce() {
        addEventToQueue(mVolumeManager.getCurrentVolume());
    }

    private void addEventToQueue(final int currentVolume) {
        mMediaEventQueue.add(createMediaEvent(currentVolume));
    }

    private MediaEvent createMediaEvent(final int currentVolume) {
        return new AudioMediaEvent.Builder()
                .volume(getSanitizedQuantileVolume(currentVolume))
                .build();
    }

    private int getSanitizedQuantileVolume(final int volume) {
        // A volume of 7 with a maximum of 15 gives 46.67, which floors to 46. Float division means
        // a zero maximum yields NaN or infinity rather than an exception.
        final float volumeNormalizedToPercent = (float) volume / mVolumeManager.getMaximumVolume() * 100;
        final int quantileVolume = (int) Math.floor(volumeNormalizedToPercent);
        // Clamping keeps the value inside the range the Builder accepts, so build never rejects a
        // sanitized volume.
        if (quantileVolume < 0) {
            return 0;
        }
        if (quantileVolume > 100) {
            return 100;
        }
        return quantileVolume;
    }

    /**
     * Event centric to Audio information
     */
    static class AudioMediaEvent implements MediaEvent {


        private final int mVolume;

        private AudioMediaEvent(@Nonnull final Builder builder) {
            Preconditions.checkNotNull(builder, "builder");
            mVolume = builder.mVolume;
        }

        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Audio;
        }

        /**
         * Returns the Quantile Volume consumers are listening during the playback. The value
         * returned belongs to set(0-100)
         */
        @Nonnegative
        public int getVolume() {
            return mVolume;
        }

        private static class Builder {
            /**
             * -1 marks the volume as unset, and build refuses to proceed while it is still -1.
             */
            private int mVolume = -1;

            public Builder volume(final int volume) {
                // Values outside 0 to 100 raise IllegalArgumentException.
                Preconditions.checkArgument(volume >= 0 && volume <= 100, "volume values must be in between 0 and 100");
                mVolume = volume;
                return this;
            }

            public MediaEvent build() {
                Preconditions.checkArgument(mVolume != -1, "volume isn't defined");
                return new AudioMediaEvent(this);
            }
        }

    }

}
