/*
 * Subtitle source for text carried inside the stream rather than downloaded as files. initialize
 * registers it as the controller's subtitle listener and destroy removes it; startDownload only
 * announces the context's languages, split into subtitles and forced narratives. While registered,
 * each fragment the player renders arrives in onRenderSubtitles, is matched to a known language,
 * parsed by SubtitleLoader and passed to the load listener with its start and end times.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle.download;

import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleDataProvider;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.avod.util.DLog;
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature.SubtitleLoadListener;
import com.amazon.video.sdk.avod.playbackclient.subtitle.SubtitleLoader;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtitles that come inside the stream: the player hands out subtitle fragments as it plays,
 * each is parsed and handed to the load listener for the time it covers. The languages are the
 * ones the playback context names.
 */
public class SubtitleStreamingDownloader implements SubtitleDownloader, SubtitlesListener {
    private final PlaybackExperienceController mPlaybackExperienceController;
    private final LanguageSupportedListener mLanguageSupportedListener;
    private final SubtitleLoadListener mSubtitleLoadListener;
    /**
     * Languages named by the playback context; both the announcement and fragment matching use
     * only these.
     */
    private final ImmutableSet<SubtitleLanguage> mSubtitleLanguages;
    /**
     * One loader per downloader; its parsing keeps no state between fragments.
     */
    private final SubtitleLoader mSubtitleLoader = new SubtitleLoader(new SubtitleDataProvider());

    public SubtitleStreamingDownloader(@Nonnull final PlaybackExperienceController playbackExperienceController,
            @Nonnull final LanguageSupportedListener languageSupportedListener,
            @Nonnull final SubtitleLoadListener subtitleLoadListener,
            @Nonnull final ImmutableSet<SubtitleLanguage> subtitleLanguagesFromContext) {
        mPlaybackExperienceController = Preconditions.checkNotNull(playbackExperienceController, "playbackExperienceController");
        mLanguageSupportedListener = Preconditions.checkNotNull(languageSupportedListener, "languageSupportedListener");
        mSubtitleLoadListener = Preconditions.checkNotNull(subtitleLoadListener, "subtitleLoadListener");
        mSubtitleLanguages = Preconditions.checkNotNull(subtitleLanguagesFromContext, "subtitleLanguagesFromContext");
    }

    @Override
    public void initialize() {
        mPlaybackExperienceController.registerSubtitleListener(this);
    }

    /**
     * Tells the languages listener which subtitle and narrative languages the stream has.
     */
    @Override
    public void startDownload() {
        final ImmutableSet.Builder<SubtitleLanguage> subtitles = ImmutableSet.builder();
        final ImmutableSet.Builder<SubtitleLanguage> narratives = ImmutableSet.builder();
        for (final SubtitleLanguage language : mSubtitleLanguages) {
            (language.isForced() ? narratives : subtitles).add(language);
        }
        mLanguageSupportedListener.onLanguagesAvailable(subtitles.build(), narratives.build());
    }

    @Override
    public void downloadFinished() {
        mPlaybackExperienceController.onSubtitlesCallbackComplete();
    }

    @Override
    public void destroy() {
        mPlaybackExperienceController.deregisterSubtitleListener(this);
    }

    @Override
    public void onRenderSubtitles(@Nonnull final ByteBuffer payload, final long startTimeInMs, final long endTimeInMs,
            final long avSyncOffsetInMilliseconds, @Nullable final String subtitlesLanguage) {
        final SubtitleLanguage language = findLanguage(subtitlesLanguage);
        // Fragments whose language code is null or matches no context language are logged and
        // dropped.
        if (language == null) {
            DLog.warnf("Ignoring subtitles of unknown language %s", subtitlesLanguage);
            return;
        }
        final byte[] bytes = new byte[payload.remaining()];
        // Copies the remaining bytes through a duplicate, so the payload's own position and limit
        // stay as the player set them.
        payload.duplicate().get(bytes);
        // The collection is null when the fragment can't be parsed, and it is still passed on
        // below.
        final SubtitleCollection collection = mSubtitleLoader.loadFromStream(new ByteArrayInputStream(bytes), language.isForced());
        // The fragment's start and end times always travel with it, wrapped as present Optionals.
        mSubtitleLoadListener.onDataLoadResponded(language, collection, Optional.of(startTimeInMs), Optional.of(endTimeInMs));
    }

    @Nullable
    private SubtitleLanguage findLanguage(@Nullable final String languageCode) {
        for (final SubtitleLanguage language : mSubtitleLanguages) {
            // Case-insensitive match, so "EN-us" finds "en-US"; a null code matches nothing, and
            // if two languages share a code the first in the set's order wins.
            if (language.getLanguageCode().equalsIgnoreCase(languageCode)) {
                return language;
            }
        }
        return null;
    }
}
