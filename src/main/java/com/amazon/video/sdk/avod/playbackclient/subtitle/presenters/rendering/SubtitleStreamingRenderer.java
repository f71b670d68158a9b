package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.rendering;

import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.amazon.video.sdk.avod.playbackclient.subtitle.presenters.SubtitleRenderer;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a rendering component to render streaming subtitles.
 *
 * Responsibility:
 * 1. Render current subtitle.
 * 2. Manage subtitle rendering start and stop actions.
 * 3. Manage forced narratives subtitle flow.
 */
public class SubtitleStreamingRenderer implements SubtitleRenderer {

    /**
     * All subtitle state and drawing live in the delegate. This class only adds download requests
     * to the experience controller.
     */
    private final SubtitleRenderer mDelegateRenderer;
    private final PlaybackExperienceController mPlaybackExperienceController;
    private final LiveLanguageTransformer mLiveLanguageTransformer;

    /**
     * Constructor that creates a streaming renderer.
     * The primary job of this renderer is to turn on tracks based on current language code.
     *
     * @param delegateRenderer the renderer delegation
     * @param playbackExperienceController the controller reference for playback context configs.
     */
    SubtitleStreamingRenderer(@Nonnull final SubtitleRenderer delegateRenderer,
                              @Nonnull final PlaybackExperienceController playbackExperienceController) {
        // Uses a new default transformer; the three-argument constructor lets one be injected.
        this(delegateRenderer, playbackExperienceController , new LiveLanguageTransformer());
    }

    /**
     * Constructor that allows the injection of an additional parameter.
     *
     * @param delegateRenderer             the renderer delegation
     * @param playbackExperienceController the controller reference for playback context configs.
     * @param liveLanguageTransformer      the transformer responsible to transform standard language code to
     *                                     live manifest specific language code.
     */
    SubtitleStreamingRenderer(@Nonnull final SubtitleRenderer delegateRenderer,
                              @Nonnull final PlaybackExperienceController playbackExperienceController,
                              @Nonnull final LiveLanguageTransformer liveLanguageTransformer) {
        mDelegateRenderer = Preconditions.checkNotNull(delegateRenderer, "DelegateRenderer");
        mPlaybackExperienceController = Preconditions.checkNotNull(playbackExperienceController, "PlaybackExperienceController");
        mLiveLanguageTransformer = Preconditions.checkNotNull(liveLanguageTransformer, "liveLanguageTransformer");
    }

    @Override
    public void addLanguage(@Nonnull final SubtitleLanguage language,
                            @Nonnull final SubtitleCollection subtitleCollection,
                            @Nonnull final Optional<Long> startTimeBookmark,
                            final Optional<Long> endTimeBookmark) {
        Preconditions.checkNotNull(language, "language");
        Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        Preconditions.checkNotNull(startTimeBookmark, "startTime");
        // endTimeBookmark has no @Nonnull annotation here, but null is still rejected, as the
        // delegate also requires.
        Preconditions.checkNotNull(endTimeBookmark, "endTime");

        mDelegateRenderer.addLanguage(language, subtitleCollection, startTimeBookmark, endTimeBookmark);
    }

    @Override
    public void updateCurrentSubtitleLanguage(@Nonnull final SubtitleLanguage subtitleLanguage) {
        Preconditions.checkNotNull(subtitleLanguage, "language");

        // The delegate's current language changes before the manifest code is looked up, so it
        // changes even when no download follows.
        mDelegateRenderer.updateCurrentSubtitleLanguage(subtitleLanguage);
        //transform language for live manifest
        final String liveTransformerLanguageCode =
                mLiveLanguageTransformer.transformLanguageCodeToManifestCode(subtitleLanguage.getLanguageCode());

        //don't update the subtitle track if liveTransformerLanguageCode is null
        if (liveTransformerLanguageCode != null) {
            // A null manifest code means no download request is made for this language.
            mPlaybackExperienceController.startSubtitleDownload(liveTransformerLanguageCode);
        }
    }

    @Override
    public SubtitleLanguage getCurrentSubtitleLanguage() {
        return mDelegateRenderer.getCurrentSubtitleLanguage();
    }

    @Override
    public void updateSpokenLanguage(@Nullable final String spokenLanguage) {
        mDelegateRenderer.updateSpokenLanguage(spokenLanguage);
    }

    @Override
    public void render() {
        mDelegateRenderer.render();
    }

    @Override
    public void startRenderingSubtitles() {
        mDelegateRenderer.startRenderingSubtitles();
    }

    @Override
    public void stopRenderingSubtitles() {
        mDelegateRenderer.stopRenderingSubtitles();
        // Downloads are started only from updateCurrentSubtitleLanguage(), never from
        // startRenderingSubtitles(). Resuming after a stop therefore needs another language
        // update.
        mPlaybackExperienceController.stopSubtitleDownload();
    }

    @Override
    public boolean shouldRenderSubtitles() {
        return mDelegateRenderer.shouldRenderSubtitles();
    }

    @Override
    public void clear() {
        // Only the delegate is cleared; stopSubtitleDownload() is not called here.
        mDelegateRenderer.clear();
    }
}
