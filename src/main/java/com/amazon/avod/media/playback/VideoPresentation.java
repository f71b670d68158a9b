package com.amazon.avod.media.playback;

import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface VideoPresentation {
    @Nonnull
    DiagnosticsController getDiagnosticsController();

    /**
     * Nullable, so callers must check for null before reporting through it.
     */
    @Nullable
    PlaybackEventReporter getReporter();

    @Nonnull
    VideoSpecification getSpecification();

    /**
     * Never null. This is the player the presentation's other calls act on.
     */
    @Nonnull
    VideoPlayer getPlayer();

    /**
     * Starts preparation of the video presentation.
     */
    void prepareAsync() throws MediaException;

    /**
     * Sets the settings describing where and how the video is rendered.
     *
     * @param videoPresentationRenderingSettings the rendering settings to use.
     */
    void setRenderingSettings(@Nonnull VideoRenderingSettings videoPresentationRenderingSettings);

    void setListener(@Nonnull VideoPresentationEventListener listener);

    /**
     * Terminates the video presentation.
     *
     * @param playbackFinished - true if playback is finished
     */
    void terminate(boolean playbackFinished);
}
