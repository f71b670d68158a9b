package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides titles URLs to be rendered.
 */
public interface ContentUrlFetcher {

    /**
     * Obtains the Audio Video Urls data transfer object.
     *
     * @throws ContentException If the content cannot be played. The exact reason is in the {@link ContentException}.
     */
    @Nonnull
    AudioVideoUrls getAudioVideoUrls(@Nonnull VideoSpecification videoSpecification,
                                     @Nonnull ContentSessionType loggingSessionType,
                                     @Nullable String streamingSessionId,
                                     @Nullable PlaybackEventReporter eventReporter,
                                     @Nullable RendererSchemeType rendererSchemeType) throws ContentException;

}
