package com.amazon.avod.content;

import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Content as a player sees it: a title, whether it is a trailer, and an optional audio track.
 * Two instances are only equal if all three match.
 */
public class PlayableContent {
    private final String mTitleId;
    private final boolean mIsTrailer;
    private final Optional<String> mAudioTrackId;

    /**
     * Leaves out the audio track, so unequal instances can share this identifier and toString.
     * Example: title "title1" as a trailer gives "title1-T".
     */
    private final String mUniqueIdentifier;
    /**
     * Computed once, which works because every field in the hash is final.
     */
    private final int mHashCode;

    /**
     * Create a instance of <code>PlayableContent</code>
     *
     * @param titleId The title Id.
     * @param isTrailer Whether the content is trailer.
     */
    public PlayableContent(@Nonnull final String titleId,
                           final boolean isTrailer) {
        // With no audio track, equality rests only on title and trailer flag.
        this(titleId, isTrailer, Optional.<String>absent());
    }

    /**
     * Create a instance of <code>PlayableContent</code>
     *
     * @param titleId The title Id.
     * @param isTrailer Whether the content is trailer.
     * @param audioTrackId Audio track Id of the content or <code>Absent</code>
     */
    public PlayableContent(@Nonnull final String titleId,
                           final boolean isTrailer,
                           @Nonnull final Optional<String> audioTrackId) {
        mTitleId = titleId;
        mIsTrailer = isTrailer;
        // Only audioTrackId is null-checked here; titleId is used as given.
        mAudioTrackId = Preconditions.checkNotNull(audioTrackId);

        mUniqueIdentifier = String.format("%s%s", mTitleId, mIsTrailer ? "-T" : "");
        mHashCode = Objects.hashCode(mIsTrailer, mTitleId, mAudioTrackId);
    }

    /**
     * Gets title Id of the content.
     */
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * Returns whether the content is trailer.
     */
    public boolean isTrailer() {
        return mIsTrailer;
    }

    /**
     * Gets audio track Id of the content.
     */
    @Nonnull
    public Optional<String> getAudioTrackId() {
        return mAudioTrackId;
    }

    @Nonnull
    public static PlayableContent newPlayableContent(@Nonnull final VideoSpecification videoSpecification) {
        // Only the first audio track of the specification is kept; an empty list gives absent.
        final Optional<String> audioTrackId = videoSpecification.getAudioTrackIds().size() == 0 ?
                Optional.<String>absent() : Optional.of(videoSpecification.getAudioTrackIds().get(0));
        return new PlayableContent(
                videoSpecification.getTitleId(),
                videoSpecification.isTrailer(),
                audioTrackId);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlayableContent)) return false;

        PlayableContent that = (PlayableContent) o;

        if (mIsTrailer != that.mIsTrailer) return false;
        if (!mTitleId.equals(that.mTitleId)) return false;
        // Fields match those used in the cached hash, so equal instances hash alike.
        if (!mAudioTrackId.equals(that.getAudioTrackId())) return false;

        return true;
    }

    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }

    @Override
    public String toString() {
        return getUniqueIdentifier();
    }
}
