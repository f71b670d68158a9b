package com.amazon.video.sdk.avod.playbackclient.subtitle.presenters;

import com.amazon.avod.playbackclient.subtitle.internal.SubtitleCollection;
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleLanguage;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders subtitles for the languages that have been added to it.
 */
public interface SubtitleRenderer {

    /**
     * Adds a subtitle language to this renderer so that it's available to be rendered.
     *
     * @param language The language to be added and rendered; must not be null
     * @param collection the actual subtitle collection to render; must not be null
     * @param presentationStartTime the point that subtitle rendering should start; must not be null
     * @param presentationStopTime the point that subtitle rendering should stop
     */
    void addLanguage(@Nonnull SubtitleLanguage language, @Nonnull final SubtitleCollection collection,
                     @Nonnull final Optional<Long> presentationStartTime,
                     final Optional<Long> presentationStopTime);

    /**
     * Clears all the subtitle languages as well as stops rendering.
     */
    void clear();

    /**
     * @return the currently selected subtitle language
     */
    SubtitleLanguage getCurrentSubtitleLanguage();

    /**
     * Updates the spoken language used for subtitle rendering.
     * @param spokenLanguage the nullable spoken language.
     */
    void updateSpokenLanguage(@Nullable String spokenLanguage);

    /**
     * Begins subtitle rendering.
     */
    void startRenderingSubtitles();

    /**
     * Updates the currently selected subtitle language.
     *
     * @param subtitleLanguage the new subtitle language to be rendered; must not be null
     */
    void updateCurrentSubtitleLanguage(@Nonnull SubtitleLanguage subtitleLanguage);

    /**
     * Stops subtitle rendering.  After stopping, call {@link #startRenderingSubtitles()} to continue
     * rendering subtitles on screen.
     */
    void stopRenderingSubtitles();

    /**
     * @return whether subtitles should currently be rendered
     */
    boolean shouldRenderSubtitles();

    /**
     * Render the current subtitle.
     */
    void render();
}
