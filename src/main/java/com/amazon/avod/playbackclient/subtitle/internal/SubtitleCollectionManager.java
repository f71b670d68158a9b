package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the loaded subtitle collections of each language and finds what to show at a time.
 */
public interface SubtitleCollectionManager {
    /**
     * Adds a language's collection. The bookmarks are the content times (milliseconds) the
     * collection starts and ends at, when it covers only part of the title.
     */
    void updateSubtitles(@Nonnull SubtitleLanguage language, @Nonnull SubtitleCollection collection,
            @Nonnull Optional<Long> startTimeBookmark, @Nonnull Optional<Long> endTimeBookmark);

    /**
     * @return the subtitle of the language at the time, or NO_CAPTION
     */
    @Nonnull
    CompositeSubtitleElement getSubtitles(@Nullable SubtitleLanguage language, long timeMillis);

    /**
     * @return the forced narrative for the spoken language at the time, or NO_CAPTION
     */
    @Nonnull
    CompositeSubtitleElement getForcedNarratives(@Nullable String spokenLanguage, long timeMillis);

    void clear();
}
