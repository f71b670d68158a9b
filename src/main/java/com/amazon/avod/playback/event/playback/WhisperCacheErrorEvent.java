/*
 * Playback error event that reports itself as retriable and as pre-cache, forwarding all
 * constructor values unchanged to PlaybackErrorEvent.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retriable error event raised by the Whisper cache.
 */
public class WhisperCacheErrorEvent extends PlaybackErrorEvent {

    public WhisperCacheErrorEvent(@Nonnull final TimeSpan playbackPosition, @Nonnull final MediaException error, @Nullable final String extraInfo,
            final int httpStatusCode, String details) {
        // Arguments pass through in the order given, with no checks of their own.
        super(playbackPosition, error, extraInfo, httpStatusCode, details);
    }

    /**
     * Returns true for every instance, without consulting any state.
     */
    public boolean isPreCache() {
        return true;
    }

    @Override
    public boolean isRetriable() {
        return true;
    }

}
