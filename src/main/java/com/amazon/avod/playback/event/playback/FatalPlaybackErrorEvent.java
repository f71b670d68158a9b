/*
 * Playback error event whose isRetriable always returns false. Its three constructors chain down
 * to the full PlaybackErrorEvent constructor and fill in defaults for the values they omit.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nullable;

/**
 * Playback error event for a fatal, non-retriable error.
 */
public class FatalPlaybackErrorEvent extends PlaybackErrorEvent {

    /**
     * Passes a null consumption id, then reaches the four-argument constructor, which adds an HTTP
     * status of 0.
     */
    public FatalPlaybackErrorEvent(final TimeSpan playbackPosition, final MediaException error, @Nullable final String extraInfo) {
        this(playbackPosition, error, null, extraInfo);
    }

    public FatalPlaybackErrorEvent(final TimeSpan playbackPosition, final MediaException error, final String consumptionId, @Nullable final String extraInfo) {
        // Uses 0 as the HTTP status code when none is supplied.
        this(playbackPosition, error, consumptionId, 0, extraInfo);
    }

    public FatalPlaybackErrorEvent(final TimeSpan playbackPosition, final MediaException error, final String consumptionId, final int httpStatusCode, @Nullable final String extraInfo) {
        super(playbackPosition, error, consumptionId, httpStatusCode, extraInfo);
    }

    @Override
    public boolean isRetriable() {
        return false;
    }
}
