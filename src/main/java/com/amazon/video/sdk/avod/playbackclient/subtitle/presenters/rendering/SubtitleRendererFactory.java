package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.subtitle.internal.AggregatingSubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.internal.SingleSubtitleCollectionManager;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Factory class responsible to create a renderer to handle subtitle rendering
 */
public class SubtitleRendererFactory {

    /**
     * Private constructor - does not allow instantiation
     */
    private SubtitleRendererFactory() {};

    /**
     * Create an instance of the renderer either StreamingRenderer or FileRenderer
     * depending on whether streaming subtitles are supported
     *
     * @param videoPlayer the reference to the {@link VideoPlayer} used to retrieve playback position.
     * @param subtitleTextController the {@link SubtitleTextController} to control the subtitle overlay.
     * @param experienceController the controller reference for playback context configs.
     * @param spokenLanguage the current spoken (audio) language
     *
     * @return the renderer instance based on config values
     */
    public static SubtitleRenderer createSubtitleRenderer(@Nonnull final VideoPlayer videoPlayer,
                                                          @Nonnull final SubtitleTextController subtitleTextController,
                                                          @Nonnull final PlaybackExperienceController experienceController,
                                                          @Nullable final String spokenLanguage) {
        // spokenLanguage is not checked; null is passed through to the renderer unchanged.
        Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        Preconditions.checkNotNull(subtitleTextController, "subtitleTextController");
        Preconditions.checkNotNull(experienceController, "playbackExperienceController");

        // Streaming builds a file renderer on an aggregating manager and wraps it. The wrapper
        // adds subtitle download start and stop, and the inner renderer does all lookup and
        // drawing.
        if (SubtitlesLanguageHelper.isStreamingSubtitlesSupported(experienceController)) {
            final SubtitleFileRenderer subtitleFileRenderer =
                    new SubtitleFileRenderer(videoPlayer, subtitleTextController,
                            new AggregatingSubtitleCollectionManager(), spokenLanguage);
            return new SubtitleStreamingRenderer(subtitleFileRenderer, experienceController);
        } else {
            // Without streaming, a single-collection manager backs the renderer and nothing
            // controls downloads.
            return new SubtitleFileRenderer(videoPlayer, subtitleTextController,
                    new SingleSubtitleCollectionManager(), spokenLanguage);
        }
    }
}
