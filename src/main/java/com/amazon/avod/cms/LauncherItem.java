/*
 * Holds one title for launcher and activity-history display, fixed once built and assembled
 * through the nested Builder. Callers get a Builder from newBuilder with the required reason, asin
 * and title; content type and user id may be null. They chain setters for the optional details,
 * then call build, which copies the builder's current values into a new item. The constructor
 * wraps each nullable detail in a Guava Optional and snapshots the image map, so the Optional
 * getters never return null and later builder calls leave built items unchanged.
 */
package com.amazon.avod.cms;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A title as the launcher and the user activity history show it: what it is, its images, how far
 * the user watched it and the texts of its external card. Built with {@link #newBuilder}.
 */
public class LauncherItem {

    /**
     * Why the item is being written or read.
     */
    public enum UpdateReason {
        /** Read back or fetched by the app itself, not by a user action. */
        SYSTEM_QUERY
    }

    /**
     * The images an item may carry.
     */
    public enum CMSImageType {
        COVER_ART_IMAGE,
        HERO_IMAGE,
        SEASON_HERO_IMAGE,
        LAST_PLAYED_FRAME_IMAGE
    }

    private final UpdateReason mUpdateReason;
    private final String mAsin;
    private final ContentType mContentType;
    private final String mTitle;
    private final String mUserId;
    /**
     * Keyed by image type. A type with no entry means the item has no image of that kind, and
     * getImageUrl returns null for it.
     */
    private final ImmutableMap<CMSImageType, String> mImageUrls;
    private final String mSeriesTitle;
    private final String mSeasonAsin;
    /**
     * From here on an Optional field is Optional.absent when the builder held null, either because
     * it was given null or because its setter was never called.
     */
    private final Optional<String> mSeasonTitle;
    private final Optional<Integer> mSeasonNumber;
    private final Optional<Integer> mEpisodeNumber;
    private final Optional<Long> mTitleLengthMillis;
    private final Optional<Long> mWatchedPositionMillis;
    private final Optional<Long> mCreditsStartTimeMillis;
    private final Optional<Long> mPublicReleaseDate;
    private final Optional<String> mMaturityRating;
    /**
     * These four booleans are false unless the matching builder setter was called with true.
     */
    private final boolean mSupportsExplore;
    private final boolean mIsAdultContent;
    private final boolean mContentPlayable;
    private final boolean mShowInLauncher;
    /**
     * A plain long, not an Optional: a builder that never calls setLastAccessed leaves it at 0.
     */
    private final long mLastAccessed;
    private final Optional<String> mExternalCardPrimaryText;
    private final Optional<String> mExternalCardSecondaryText;
    private final Optional<String> mExternalCardContinueWatchingText;
    private final Optional<String> mExternalCardStartWatchingText;
    private final Optional<String> mExternalCardGoToDetailText;
    private final Optional<VideoMaterialType> mVideoMaterialType;
    private final Optional<String> mNextUpTitleId;

    /**
     * Private, so build is the only way to make an item. Every field is assigned once, and the
     * image map is copied, so a later setter call on the same builder does not change an item
     * built earlier.
     */
    private LauncherItem(@Nonnull final Builder builder) {
        mUpdateReason = builder.mUpdateReason;
        mAsin = builder.mAsin;
        mContentType = builder.mContentType;
        mTitle = builder.mTitle;
        mUserId = builder.mUserId;
        // ImmutableMap.copyOf snapshots the EnumMap and keeps its enum-order iteration. Without
        // the copy, a later setImageUrl on the same builder would show through in this item.
        mImageUrls = ImmutableMap.copyOf(builder.mImageUrls);
        mSeriesTitle = builder.mSeriesTitle;
        mSeasonAsin = builder.mSeasonAsin;
        mSeasonTitle = Optional.fromNullable(builder.mSeasonTitle);
        mSeasonNumber = Optional.fromNullable(builder.mSeasonNumber);
        mEpisodeNumber = Optional.fromNullable(builder.mEpisodeNumber);
        mTitleLengthMillis = Optional.fromNullable(builder.mTitleLengthMillis);
        mWatchedPositionMillis = Optional.fromNullable(builder.mWatchedPositionMillis);
        mCreditsStartTimeMillis = Optional.fromNullable(builder.mCreditsStartTimeMillis);
        mPublicReleaseDate = Optional.fromNullable(builder.mPublicReleaseDate);
        mMaturityRating = Optional.fromNullable(builder.mMaturityRating);
        mSupportsExplore = builder.mSupportsExplore;
        mIsAdultContent = builder.mIsAdultContent;
        mContentPlayable = builder.mContentPlayable;
        mShowInLauncher = builder.mShowInLauncher;
        mLastAccessed = builder.mLastAccessed;
        mExternalCardPrimaryText = Optional.fromNullable(builder.mExternalCardPrimaryText);
        mExternalCardSecondaryText = Optional.fromNullable(builder.mExternalCardSecondaryText);
        mExternalCardContinueWatchingText = Optional.fromNullable(builder.mExternalCardContinueWatchingText);
        mExternalCardStartWatchingText = Optional.fromNullable(builder.mExternalCardStartWatchingText);
        mExternalCardGoToDetailText = Optional.fromNullable(builder.mExternalCardGoToDetailText);
        mVideoMaterialType = Optional.fromNullable(builder.mVideoMaterialType);
        mNextUpTitleId = Optional.fromNullable(builder.mNextUpTitleId);
    }

    /**
     * @param contentType null when the stored type is not known
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final UpdateReason updateReason, @Nonnull final String asin,
            @Nullable final ContentType contentType, @Nonnull final String title, @Nullable final String userId) {
        return new Builder(updateReason, asin, contentType, title, userId);
    }

    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the content type's name, as {@link ContentType#lookup} reads it; null when not known
     */
    @Nullable
    public String getContentTypeString() {
        // Uses name() rather than toString(), so an override of toString on ContentType cannot
        // change the stored string.
        return mContentType == null ? null : mContentType.name();
    }

    @Nullable
    public String getImageUrl(@Nonnull final CMSImageType imageType) {
        // Returns null for a type that was never set and also for one that was set and then
        // cleared, because setImageUrl removes the entry when given a null url.
        return mImageUrls.get(imageType);
    }

    @Nullable
    public String getSeriesTitle() {
        return mSeriesTitle;
    }

    @Nullable
    public String getSeasonAsin() {
        return mSeasonAsin;
    }

    @Nonnull
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    @Nonnull
    public Optional<Integer> getSeasonNumber() {
        return mSeasonNumber;
    }

    @Nonnull
    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    /**
     * Absent and zero differ here: setTitleLengthMillis(0L) gives a present Optional holding 0,
     * while setTitleLengthMillis(null) gives an absent one.
     */
    @Nonnull
    public Optional<Long> getTitleLengthMillis() {
        return mTitleLengthMillis;
    }

    @Nonnull
    public Optional<Long> getWatchedPositionMillis() {
        return mWatchedPositionMillis;
    }

    @Nonnull
    public Optional<Long> getCreditsStartTimeMillis() {
        return mCreditsStartTimeMillis;
    }

    /**
     * Holds whatever long the builder received; this class attaches no unit or epoch to it and
     * does no checking.
     */
    @Nonnull
    public Optional<Long> getPublicReleaseDate() {
        return mPublicReleaseDate;
    }

    @Nonnull
    public Optional<String> getMaturityRating() {
        return mMaturityRating;
    }

    public boolean supportsExplore() {
        return mSupportsExplore;
    }

    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    public boolean isContentPlayable() {
        return mContentPlayable;
    }

    /**
     * Defaults to false, so an item built without calling setShowInLauncher(true) reports false.
     */
    public boolean getShowInLauncher() {
        return mShowInLauncher;
    }

    @Nonnull
    public Optional<String> getExternalCardPrimaryText() {
        return mExternalCardPrimaryText;
    }

    @Nonnull
    public Optional<String> getExternalCardSecondaryText() {
        return mExternalCardSecondaryText;
    }

    @Nonnull
    public Optional<String> getExternalCardContinueWatchingText() {
        return mExternalCardContinueWatchingText;
    }

    @Nonnull
    public Optional<String> getExternalCardStartWatchingText() {
        return mExternalCardStartWatchingText;
    }

    @Nonnull
    public Optional<String> getExternalCardGoToDetailText() {
        return mExternalCardGoToDetailText;
    }

    @Nonnull
    public Optional<VideoMaterialType> getVideoMaterialType() {
        return mVideoMaterialType;
    }

    @Nonnull
    public Optional<String> getNextUpTitleId() {
        return mNextUpTitleId;
    }

    /**
     * Prints only updateReason, asin, contentType, title, userId and lastAccessed. Two items that
     * differ only in images, series data, progress or card texts print the same.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("updateReason", mUpdateReason)
                .add("asin", mAsin)
                .add("contentType", mContentType)
                .add("title", mTitle)
                .add("userId", mUserId)
                .add("lastAccessed", mLastAccessed)
                .toString();
    }

    /**
     * Holds mutable state with no synchronization, so a builder shared across threads needs
     * outside locking. Each setter returns this for chaining. Optional values start null, booleans
     * start false and lastAccessed starts at 0 until a setter is called.
     */
    public static class Builder {
        private final UpdateReason mUpdateReason;
        private final String mAsin;
        private final ContentType mContentType;
        private final String mTitle;
        private final String mUserId;
        /**
         * An EnumMap keyed by CMSImageType keeps at most one URL per type, iterates in declaration
         * order and throws on a null key.
         */
        private final Map<CMSImageType, String> mImageUrls = new EnumMap<>(CMSImageType.class);
        private String mSeriesTitle;
        private String mSeasonAsin;
        private String mSeasonTitle;
        private Integer mSeasonNumber;
        private Integer mEpisodeNumber;
        private Long mTitleLengthMillis;
        private Long mWatchedPositionMillis;
        private Long mCreditsStartTimeMillis;
        private Long mPublicReleaseDate;
        private String mMaturityRating;
        private boolean mSupportsExplore;
        private boolean mIsAdultContent;
        private boolean mContentPlayable;
        private boolean mShowInLauncher;
        private long mLastAccessed;
        private String mExternalCardPrimaryText;
        private String mExternalCardSecondaryText;
        private String mExternalCardContinueWatchingText;
        private String mExternalCardStartWatchingText;
        private String mExternalCardGoToDetailText;
        private VideoMaterialType mVideoMaterialType;
        private String mNextUpTitleId;

        /**
         * The required values are checked here, when newBuilder is called. contentType and userId
         * are passed through and may stay null.
         */
        private Builder(@Nonnull final UpdateReason updateReason, @Nonnull final String asin,
                @Nullable final ContentType contentType, @Nonnull final String title, @Nullable final String userId) {
            mUpdateReason = Preconditions.checkNotNull(updateReason, "updateReason");
            mAsin = Preconditions.checkNotNull(asin, "asin");
            mContentType = contentType;
            mTitle = Preconditions.checkNotNull(title, "title");
            mUserId = userId;
        }

        /**
         * A null url removes the image of that type.
         */
        @Nonnull
        public Builder setImageUrl(@Nonnull final CMSImageType imageType, @Nullable final String url) {
            // Removing on null keeps null values out of the map, which matters because
            // ImmutableMap.copyOf in the item constructor throws on a null value. It also lets a
            // caller clear an image set earlier.
            if (url == null) {
                mImageUrls.remove(imageType);
            } else {
                mImageUrls.put(imageType, url);
            }
            return this;
        }

        /**
         * The setters below take null to mean not set. A second call to the same setter overwrites
         * the first value.
         */
        @Nonnull
        public Builder setSeriesTitle(@Nullable final String seriesTitle) {
            mSeriesTitle = seriesTitle;
            return this;
        }

        @Nonnull
        public Builder setSeasonAsin(@Nullable final String seasonAsin) {
            mSeasonAsin = seasonAsin;
            return this;
        }

        @Nonnull
        public Builder setSeasonTitle(@Nullable final String seasonTitle) {
            mSeasonTitle = seasonTitle;
            return this;
        }

        @Nonnull
        public Builder setSeasonNumber(@Nullable final Integer seasonNumber) {
            mSeasonNumber = seasonNumber;
            return this;
        }

        @Nonnull
        public Builder setEpisodeNumber(@Nullable final Integer episodeNumber) {
            mEpisodeNumber = episodeNumber;
            return this;
        }

        @Nonnull
        public Builder setTitleLengthMillis(@Nullable final Long titleLengthMillis) {
            mTitleLengthMillis = titleLengthMillis;
            return this;
        }

        @Nonnull
        public Builder setWatchedPositionMillis(@Nullable final Long watchedPositionMillis) {
            mWatchedPositionMillis = watchedPositionMillis;
            return this;
        }

        @Nonnull
        public Builder setCreditsStartTimeMillis(@Nullable final Long creditsStartTimeMillis) {
            mCreditsStartTimeMillis = creditsStartTimeMillis;
            return this;
        }

        @Nonnull
        public Builder setPublicReleaseDate(@Nullable final Long publicReleaseDate) {
            mPublicReleaseDate = publicReleaseDate;
            return this;
        }

        @Nonnull
        public Builder setMaturityRating(@Nullable final String maturityRating) {
            mMaturityRating = maturityRating;
            return this;
        }

        @Nonnull
        public Builder setSupportsExplore(final boolean supportsExplore) {
            mSupportsExplore = supportsExplore;
            return this;
        }

        @Nonnull
        public Builder setIsAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return this;
        }

        @Nonnull
        public Builder setContentPlayable(final boolean contentPlayable) {
            mContentPlayable = contentPlayable;
            return this;
        }

        @Nonnull
        public Builder setShowInLauncher(final boolean showInLauncher) {
            mShowInLauncher = showInLauncher;
            return this;
        }

        /**
         * Stored as given, with no range check; a negative value passes through unchanged.
         */
        @Nonnull
        public Builder setLastAccessed(final long lastAccessed) {
            mLastAccessed = lastAccessed;
            return this;
        }

        @Nonnull
        public Builder setExternalCardPrimaryText(@Nullable final String text) {
            mExternalCardPrimaryText = text;
            return this;
        }

        @Nonnull
        public Builder setExternalCardSecondaryText(@Nullable final String text) {
            mExternalCardSecondaryText = text;
            return this;
        }

        @Nonnull
        public Builder setExternalCardContinueWatchingText(@Nullable final String text) {
            mExternalCardContinueWatchingText = text;
            return this;
        }

        @Nonnull
        public Builder setExternalCardStartWatchingText(@Nullable final String text) {
            mExternalCardStartWatchingText = text;
            return this;
        }

        @Nonnull
        public Builder setExternalCardGoToDetailText(@Nullable final String text) {
            mExternalCardGoToDetailText = text;
            return this;
        }

        @Nonnull
        public Builder setVideoMaterialType(@Nullable final VideoMaterialType videoMaterialType) {
            mVideoMaterialType = videoMaterialType;
            return this;
        }

        @Nonnull
        public Builder setNextUpTitleId(@Nullable final String nextUpTitleId) {
            mNextUpTitleId = nextUpTitleId;
            return this;
        }

        /**
         * May be called more than once. Each call makes a new item from the builder's values at
         * that moment, so items built before and after further setter calls differ only in what
         * those calls changed.
         */
        @Nonnull
        public LauncherItem build() {
            return new LauncherItem(this);
        }
    }
}
