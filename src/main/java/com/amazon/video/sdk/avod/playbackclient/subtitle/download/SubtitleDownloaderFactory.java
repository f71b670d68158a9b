/*
 * Chooses which SubtitleDownloader implementation a playback session uses. After rejecting any
 * null argument, it asks SubtitlesLanguageHelper whether the controller supports streaming
 * subtitles. If it does, it returns a SubtitleStreamingDownloader built from the controller and
 * the language set; otherwise it returns a SubtitleFileDownloader that works through the supplied
 * content plugin.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature.SubtitleLoadListener;
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

public class SubtitleDownloaderFactory {

    /**
     * Private, so the class serves only through its static method and is never instantiated.
     */
    private SubtitleDownloaderFactory() {
    }

    public static SubtitleDownloader createDownloader(@Nonnull final PlaybackExperienceController playbackExperienceController,
                                         @Nonnull final LanguageSupportedListener languageSupportedListener,
                                         @Nonnull final SubtitleLoadListener subtitleLoadListener,
                                         @Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguagesFromContext,
                                         @Nonnull final SubtitleContentPlugin subtitlePlugin) {
        checkNotNull(playbackExperienceController, "playbackExperienceController");
        checkNotNull(languageSupportedListener, "languageSupportedListener");
        checkNotNull(subtitleLoadListener, "subtitleLoadListener");
        checkNotNull(subtitleLanguagesFromContext, "subtitleLanguagesFromContext");
        checkNotNull(subtitlePlugin, "subtitlePlugin");

        // The controller and language set go only to the streaming downloader, and the plugin only
        // to the file downloader, yet every argument is still null-checked whichever branch is
        // taken.
        return SubtitlesLanguageHelper.isStreamingSubtitlesSupported(playbackExperienceController) ?
               new SubtitleStreamingDownloader(playbackExperienceController, languageSupportedListener,
                                               subtitleLoadListener, subtitleLanguagesFromContext)
                                                                                               :
               new SubtitleFileDownloader(languageSupportedListener, subtitleLoadListener, subtitlePlugin);
    }
}
