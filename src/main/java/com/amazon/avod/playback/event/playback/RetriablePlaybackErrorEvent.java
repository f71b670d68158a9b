package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

/**
 * Playback error event for an error that playback may recover from by retrying.
 */
public class RetriablePlaybackErrorEvent extends PlaybackErrorEvent {
    /**
     * Delegates with a null consumption id.
     */
    public RetriablePlaybackErrorEvent(final TimeSpan playbackPosition, final MediaException error) {
        this(playbackPosition, error, null);
    }

    public RetriablePlaybackErrorEvent(final TimeSpan playbackPosition, final MediaException error, final String consumptionId) {
        // Fills the base with HTTP error code 0 and no extra info, so only the position, error and
        // consumption id vary; isRetriable always answers true.
        super(playbackPosition, error, consumptionId, 0, null);
    }

    @Override
    public boolean isRetriable() {
        return true;
    }
}
