package com.amazon.avod.media.playback.reporting;

import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the events of one {@link VideoPresentation}.
 */
public interface VideoPresentationEventReporter {
    /**
     * Binds the reporter to the presentation before it prepares.
     */
    void initialize(@Nonnull VideoPresentation presentation, @Nonnull String userWatchSessionId);

    /**
     * @return the reporter that the playback's events go to, or null before {@link #initialize}.
     */
    @Nullable
    PlaybackEventReporter getPlaybackReporter();

    /**
     * @return the user watch session id given to {@link #initialize}, or null before it.
     */
    @Nullable
    String getUserWatchSessionId();
}
