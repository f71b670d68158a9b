package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playbackclient.subtitle.internal.CompositeSubtitleElement;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollectionManager;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.amazon.video.sdk.avod.playbackclient.subtitle.views.SubtitleTextController;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A rendering component that renders subtitles from original subtitle file (subtitle segments).
 *
 * Responsibility: Populates, maintains and updates subtitle collections, retrieves current subtitle
 *                 of the current language, manage subtitle rendering start and stop actions,
 *                 managing forced narratives subtitles.
 */
public class SubtitleFileRenderer implements SubtitleRenderer {

    private final SubtitleTextController mSubtitleTextController;
    private final SubtitleCollectionManager mSubtitleCollectionManager;

    private final VideoPlayer mVideoPlayer;
    /**
     * Null until a non-forced language is added or set explicitly. If rendering starts before
     * that, getSubtitles() receives null.
     */
    private SubtitleLanguage mCurrentSubtitleLanguage;
    private boolean mShouldRenderSubtitles;
    private String mSpokenLanguage;

    /**
     * Constructor.
     *
     * @param videoPlayer the reference to the {@link VideoPlayer} used to retrieves playback position.
     * @param subtitleTextController used to create and control subtitle text overlay.
     * @param subtitleCollectionManager the collection manager used to maintain and search for subtitles
     * @param spokenLanguage the current spoken (audio language)
     */
    SubtitleFileRenderer(@Nonnull final VideoPlayer videoPlayer,
                         @Nonnull final SubtitleTextController subtitleTextController,
                         @Nonnull final SubtitleCollectionManager subtitleCollectionManager,
                         @Nullable final String spokenLanguage) {
        mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        mSubtitleTextController =
                Preconditions.checkNotNull(subtitleTextController, "subtitleTextController");
        mSubtitleCollectionManager =
                Preconditions.checkNotNull(subtitleCollectionManager, "subtitleCollectionManager");
        mSpokenLanguage = spokenLanguage;
    }

    @Override
    public void addLanguage(@Nonnull final SubtitleLanguage language,
                            @Nonnull final SubtitleCollection subtitleCollection,
                            @Nonnull final Optional<Long> startTimeBookmark,
                            @Nonnull final Optional<Long> endTimeBookmark) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTimeBookmark, "startTime");
        Preconditions.checkNotNull(endTimeBookmark, "endTime");

        mSubtitleCollectionManager.updateSubtitles(language, subtitleCollection, startTimeBookmark, endTimeBookmark);
        // if the current subtitle language isn't set yet, and the language isn't forced narratives,
        // then set the current subtitle language.
        if (mCurrentSubtitleLanguage == null && !subtitleCollection.isForced()) {
            updateCurrentSubtitleLanguage(language);
        }
    }

    @Override
    public void updateCurrentSubtitleLanguage(@Nonnull final SubtitleLanguage subtitleLanguage) {
        mCurrentSubtitleLanguage = Preconditions.checkNotNull(subtitleLanguage, "languageCode");
    }

    @Override
    public SubtitleLanguage getCurrentSubtitleLanguage() {
        return mCurrentSubtitleLanguage;
    }

    @Override
    public void updateSpokenLanguage(@Nullable final String spokenLanguage) {
        mSpokenLanguage = spokenLanguage;
    }

    @Override
    public void render() {
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "SUBTITLE_UPDATE");
        final long currentPlayTimeSnapshot = mVideoPlayer.getCurrentPosition();
        // Reads the position once so the same timestamp drives whichever lookup runs below.
        final CompositeSubtitleElement currentSubtitle = mShouldRenderSubtitles
                ?
                mSubtitleCollectionManager.getSubtitles(
                        mCurrentSubtitleLanguage, currentPlayTimeSnapshot)
                :
                mSubtitleCollectionManager.getForcedNarratives(mSpokenLanguage, currentPlayTimeSnapshot);

        mSubtitleTextController.setSubtitle(currentSubtitle);
        // hint the subtitle display to show
        mSubtitleTextController.showSubtitle();
        Profiler.endTrace(traceKey);
    }

    @Override
    public void startRenderingSubtitles() {
        mShouldRenderSubtitles = true;
    }

    @Override
    public void stopRenderingSubtitles() {
        // Hides right away rather than waiting for the next render() call.
        mShouldRenderSubtitles = false;
        mSubtitleTextController.hideSubtitle();
    }

    @Override
    public boolean shouldRenderSubtitles() {
        return mShouldRenderSubtitles;
    }

    @Override
    public void clear() {
        // Drops the collections but keeps the current and spoken languages. A later addLanguage()
        // therefore won't reset the current language, because it is no longer null.
        mShouldRenderSubtitles = false;
        mSubtitleTextController.hideSubtitle();
        mSubtitleCollectionManager.clear();
    }
}
