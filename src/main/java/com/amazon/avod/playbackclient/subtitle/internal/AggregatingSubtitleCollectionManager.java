/*
 * Keeps a list of pieces for each language, and each update appends to that list and replaces
 * nothing. A lookup scans the pieces in the order they were added and returns the first caption
 * that is not empty from a piece whose window holds the time. A concurrent map and copy-on-write
 * lists let updates and lookups run on different threads.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * For streamed subtitles, which come in pieces: every piece of a language is kept, each for the
 * time between its bookmarks (open-ended where a bookmark is absent), and a lookup asks the piece
 * covering the time.
 */
public class AggregatingSubtitleCollectionManager implements SubtitleCollectionManager {
    private final Map<SubtitleLanguage, List<Piece>> mPieces = new ConcurrentHashMap<>();

    @Override
    public void updateSubtitles(@Nonnull final SubtitleLanguage language, @Nonnull final SubtitleCollection collection,
            @Nonnull final Optional<Long> startTimeBookmark, @Nonnull final Optional<Long> endTimeBookmark) {
        Preconditions.checkNotNull(language, "language");
        // An absent bookmark becomes Long.MIN_VALUE or Long.MAX_VALUE. A piece with start 10000
        // and no end bookmark therefore matches every time from 10000 onward.
        final Piece piece = new Piece(Preconditions.checkNotNull(collection, "collection"),
                startTimeBookmark.or(Long.MIN_VALUE), endTimeBookmark.or(Long.MAX_VALUE));
        // Duplicate or overlapping pieces are all kept, and only clear removes anything.
        mPieces.computeIfAbsent(language, key -> new CopyOnWriteArrayList<>()).add(piece);
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getSubtitles(@Nullable final SubtitleLanguage language, final long timeMillis) {
        return language == null ? CompositeSubtitleElement.NO_CAPTION : find(mPieces.get(language), timeMillis);
    }

    @Nonnull
    @Override
    public CompositeSubtitleElement getForcedNarratives(@Nullable final String spokenLanguage, final long timeMillis) {
        for (final Map.Entry<SubtitleLanguage, List<Piece>> entry : mPieces.entrySet()) {
            // The map's iteration order is not fixed, so when several forced languages share the
            // code, which one is searched is not fixed either.
            if (entry.getKey().isForced() && entry.getKey().getLanguageCode().equals(spokenLanguage)) {
                return find(entry.getValue(), timeMillis);
            }
        }
        return CompositeSubtitleElement.NO_CAPTION;
    }

    @Override
    public void clear() {
        mPieces.clear();
    }

    @Nonnull
    private static CompositeSubtitleElement find(@Nullable final List<Piece> pieces, final long timeMillis) {
        if (pieces != null) {
            for (final Piece piece : pieces) {
                // The start is inclusive and the end exclusive, so with pieces [0, 5000) and
                // [5000, 9000) the time 5000 goes to the second piece. A covering piece that
                // returns NO_CAPTION lets the scan go on to later pieces.
                if (piece.mStartMillis <= timeMillis && timeMillis < piece.mEndMillis) {
                    final CompositeSubtitleElement element = piece.mCollection.getSubtitleAt(timeMillis);
                    if (element != CompositeSubtitleElement.NO_CAPTION) {
                        return element;
                    }
                }
            }
        }
        return CompositeSubtitleElement.NO_CAPTION;
    }

    private static final class Piece {
        private final SubtitleCollection mCollection;
        private final long mStartMillis;
        private final long mEndMillis;

        Piece(final SubtitleCollection collection, final long startMillis, final long endMillis) {
            mCollection = collection;
            mStartMillis = startMillis;
            mEndMillis = endMillis;
        }
    }
}
