package com.amazon.avod.media.playback;

import com.amazon.avod.media.error.MediaErrorCode;

import javax.annotation.Nonnull;

/**
 * Receives the life-cycle events of a {@link VideoPresentation}.
 */
public interface VideoPresentationEventListener {
    void onPrepared(VideoPresentation presentation, PlaybackDataSource dataSource);

    void onStarted(@Nonnull VideoPresentation presentation, @Nonnull PlaybackDataSource dataSource);

    void onError(VideoPresentation presentation, MediaErrorCode errorCode);

    void onCompletion(VideoPresentation presentation);

    /**
     * The presentation's player was terminated.
     */
    void onTerminated();
}
