/*
 * Maps each language to a single subtitle collection. An update ignores the bookmarks and
 * overwrites the earlier entry. A lookup asks that collection for the caption at the time and
 * falls back to NO_CAPTION when the language is null or has no entry.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One collection per language, the whole title's file: a new collection for a language replaces
 * the one before.
 */
public class SingleSubtitleCollectionManager implements SubtitleCollectionManager {
    private final Map<SubtitleLanguage, SubtitleCollection> mCollections = new ConcurrentHashMap<>();

    @Override
    public void updateSubtitles(@Nonnull final SubtitleLanguage language, @Nonnull final SubtitleCollection collection,
            @Nonnull final Optional<Long> startTimeBookmark, @Nonnull final Optional<Long> endTimeBookmark) {
        // Both checks run before put, so a null argument throws and leaves the map unchanged.
        mCollections.put(Preconditions.checkNotNull(language, "language"), Preconditions.checkNotNull(collection, "collection"));
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getSubtitles(@Nullable final SubtitleLanguage language, final long timeMillis) {
        final SubtitleCollection collection = language == null ? null : mCollections.get(language);
        return collection == null ? CompositeSubtitleElement.NO_CAPTION : collection.getSubtitleAt(timeMillis);
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable final String spokenLanguage, final long timeMillis) {
        for (final Map.Entry<SubtitleLanguage, SubtitleCollection> entry : mCollections.entrySet()) {
            // The forced flag is read from the collection here, not from the language key. If
            // several forced entries match, the map's iteration order decides which one is used.
            if (entry.getValue().isForced() && entry.getKey().getLanguageCode().equals(spokenLanguage)) {
                return entry.getValue().getSubtitleAt(timeMillis);
            }
        }
        return CompositeSubtitleElement.NO_CAPTION;
    }

    @Override
    public void clear() {
        mCollections.clear();
    }
}
