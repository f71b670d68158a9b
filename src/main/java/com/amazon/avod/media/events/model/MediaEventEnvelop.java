package com.amazon.avod.media.events.model;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Wraps a media event with its place in the queue and the time it happened; this is what is
 * stored and sent.
 */
public class MediaEventEnvelop {
    private final long mSequence;
    private final long mTimestamp;
    private final MediaEvent mEvent;

    public MediaEventEnvelop(final long sequence, final long timestamp, @Nonnull final MediaEvent event) {
        mSequence = sequence;
        mTimestamp = timestamp;
        mEvent = Preconditions.checkNotNull(event, "event");
    }

    public long getSequence() {
        return mSequence;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Nonnull
    public MediaEvent.MediaEventType getType() {
        return mEvent.getMediaEventType();
    }

    @Nonnull
    public MediaEvent getEvent() {
        return mEvent;
    }
}
