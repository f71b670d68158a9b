/*
 * Holds an immutable snapshot of the descriptive data for one downloaded title, with an optional
 * nested season record for episodic content. Instances are made only through the nested builders.
 * newBuilder or newSeasonMetadataBuilder returns a blank builder or one seeded from an existing
 * object. Callers then set fields, and build passes everything to a private constructor that
 * null-checks the required values. Season data is built first with SeasonMetadataBuilder and
 * attached to the main Builder through setSeasonMetadata as an Optional. Copying an object into a
 * builder and rebuilding it is the way to derive a changed version, since no field can be altered
 * after construction.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UserDownloadMetadata contains information about a user download.
 */
public class UserDownloadMetadata {

    /**
     * Absent for titles with no season record; the constructor rejects a null Optional, so absence
     * is expressed as Optional.absent().
     */
    private final Optional<SeasonMetadata> mSeasonMetadata;
    private final Optional<String> mImageUrl;
    private final Optional<String> mImageUrl16x9;
    private final Optional<String> mHeroImageUrl;
    private final boolean mIsAdultContent;
    private final int mEpisodeNumber;
    private final String mTitle;
    private final ContentType mContentType;
    private final long mRuntime;
    private final long mCreditsStartTimeMillis;

    /**
     * Raw release date as given to the builder; the millis field below is derived from it and is
     * not set separately.
     */
    private final long mReleaseDateEpochMicros;
    /**
     * Computed once in the constructor from the micros value, dropping sub-millisecond digits, so
     * the two fields cannot disagree.
     */
    private final long mReleaseDateEpochMillis;
    private final String mSynopsis;
    private final int mAmazonRating;
    private final int mAmazonRatingCount;
    /**
     * Both rating strings are stored as empty strings when null was passed in, so their getters
     * never return null.
     */
    private final String mMPAARating;
    private final String mAmazonMaturityRating;
    /**
     * Own copy taken at construction, so later changes to the list handed to the builder do not
     * show through here.
     */
    private final ImmutableList<String> mDirectors;
    private final boolean mHasCaptions;

    /**
     * Returns a builder preloaded with every field of the given object, so a caller can change a
     * few values and build a new instance; a null argument throws NullPointerException.
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final UserDownloadMetadata userDownloadMetadata) {
        return new Builder(userDownloadMetadata);
    }

    /**
     * Returns an empty builder; several of its fields start null and must be set before build, as
     * noted on the Builder fields.
     */
    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns a season builder preloaded from an existing season record, for building a modified
     * copy.
     */
    @Nonnull
    public static SeasonMetadataBuilder newSeasonMetadataBuilder(@Nonnull final SeasonMetadata seasonMetadata) {
        return new SeasonMetadataBuilder(seasonMetadata);
    }

    @Nonnull
    public static SeasonMetadataBuilder newSeasonMetadataBuilder() {
        return new SeasonMetadataBuilder();
    }

    /**
     * Mutable, chainable collector for season values; it does no checks itself, and a null in any
     * required string surfaces only when build reaches the SeasonMetadata constructor.
     */
    public static class SeasonMetadataBuilder {
        /**
         * The title id, title and series fields start null and must be set before build, while the
         * season number defaults to 0.
         */
        private String mSeasonTitleId;
        private String mSeasonTitle;
        private int mSeasonNumber;
        /**
         * The four optional values start absent rather than null, so they may be left unset.
         */
        private Optional<String> mSeasonSynopsis = Optional.absent();
        private Optional<String> mSeasonImageUrl = Optional.absent();
        private Optional<String> mSeasonImageUrl16x9 = Optional.absent();
        private Optional<String> mSeasonHeroImageUrl = Optional.absent();

        private String mSeriesTitleId;
        private String mSeriesTitle;

        private SeasonMetadataBuilder(@Nonnull final SeasonMetadata seasonMetadata) {
            Preconditions.checkNotNull(seasonMetadata, "metadata");
            mSeasonTitleId = seasonMetadata.getSeasonAsin();
            mSeasonTitle = seasonMetadata.getSeasonTitle();
            mSeasonNumber = seasonMetadata.getSeasonNumber();
            // The stored synopsis is never null, so wrapping it with Optional.of cannot fail; an
            // empty synopsis stays an empty string rather than becoming absent.
            mSeasonSynopsis = Optional.of(seasonMetadata.getSeasonSynopsis());
            mSeasonImageUrl = seasonMetadata.getSeasonImageUrl();
            mSeasonImageUrl16x9 = seasonMetadata.getSeasonImageUrl16x9();
            mSeasonHeroImageUrl = seasonMetadata.getSeasonHeroImageUrl();
            mSeriesTitleId = seasonMetadata.getSeriesAsin();
            mSeriesTitle = seasonMetadata.getSeriesTitle();
        }

        private SeasonMetadataBuilder() {}

        public SeasonMetadataBuilder setSeasonTitleId(final String mSeasonTitleId) {
            this.mSeasonTitleId = mSeasonTitleId;
            return this;
        }

        public SeasonMetadataBuilder setSeasonTitle(final String mSeasonTitle) {
            this.mSeasonTitle = mSeasonTitle;
            return this;
        }

        public SeasonMetadataBuilder setSeasonNumber(final int mSeasonNumber) {
            this.mSeasonNumber = mSeasonNumber;
            return this;
        }

        /**
         * Passing null here instead of Optional.absent() makes build throw NullPointerException
         * when it calls orNull.
         */
        public SeasonMetadataBuilder setSeasonSynopsis(final Optional<String> mSeasonSynopsis) {
            this.mSeasonSynopsis = mSeasonSynopsis;
            return this;
        }

        /**
         * A null Optional is kept as is here and then rejected by the SeasonMetadata constructor
         * during build.
         */
        public SeasonMetadataBuilder setSeasonImageUrl(final Optional<String> mSeasonImageUrl) {
            this.mSeasonImageUrl = mSeasonImageUrl;
            return this;
        }

        public SeasonMetadataBuilder setSeasonImageUrl16x9(final Optional<String> mSeasonImageUrl16x9) {
            this.mSeasonImageUrl16x9 = mSeasonImageUrl16x9;
            return this;
        }

        public SeasonMetadataBuilder setSeasonHeroImageUrl(final Optional<String> mSeasonHeroImageUrl) {
            this.mSeasonHeroImageUrl = mSeasonHeroImageUrl;
            return this;
        }

        public SeasonMetadataBuilder setSeriesTitleId(final String mSeriesTitleId) {
            this.mSeriesTitleId = mSeriesTitleId;
            return this;
        }

        public SeasonMetadataBuilder setSeriesTitle(final String mSeriesTitle) {
            this.mSeriesTitle = mSeriesTitle;
            return this;
        }

        @Nonnull
        public SeasonMetadata build() {
            // Turns an absent synopsis into an empty string, since SeasonMetadata requires a
            // non-null synopsis; every other value is passed through and checked by the
            // constructor.
            return new SeasonMetadata(
                    mSeasonTitleId,
                    mSeasonTitle,
                    mSeasonNumber,
                    Strings.nullToEmpty(mSeasonSynopsis.orNull()),
                    mSeasonImageUrl,
                    mSeasonImageUrl16x9,
                    mSeasonHeroImageUrl,
                    mSeriesTitleId,
                    mSeriesTitle);
        }
    }

    /**
     * Immutable season and series values; the builder's title id setters feed the fields read back
     * through getSeasonAsin and getSeriesAsin.
     */
    public static class SeasonMetadata {
        private final String mSeasonAsin;
        private final String mSeasonTitle;
        private final int mSeasonNumber;
        private final Optional<String> mSeasonImageUrl;
        private final Optional<String> mSeasonImageUrl16x9;
        private final Optional<String> mSeasonHeroImageUrl;
        private final String mSeasonSynopsis;
        private final String mSeriesAsin;
        private final String mSeriesTitle;

        private SeasonMetadata(@Nonnull final String mSeasonAsin,
                               @Nonnull final String mSeasonTitle,
                               int mSeasonNumber,
                               @Nonnull final String mSeasonSynopsis,
                               @Nonnull final Optional<String> mSeasonImageUrl,
                               @Nonnull final Optional<String> mSeasonImageUrl16x9,
                               @Nonnull final Optional<String> mSeasonHeroImageUrl,
                               @Nonnull final String mSeriesAsin,
                               @Nonnull final String mSeriesTitle) {
            // Each reference argument is null-checked in turn, so the first null one throws
            // NullPointerException carrying its field name; the season number is a primitive and
            // is taken as is.
            this.mSeasonAsin = Preconditions.checkNotNull(mSeasonAsin, "seasonAsin");
            this.mSeasonTitle = Preconditions.checkNotNull(mSeasonTitle, "seasonTitle");
            this.mSeasonNumber = mSeasonNumber;
            this.mSeasonImageUrl = Preconditions.checkNotNull(mSeasonImageUrl, "seasonImageUrl");
            this.mSeasonImageUrl16x9 = Preconditions.checkNotNull(mSeasonImageUrl16x9, "seasonImageUrl16x9");
            this.mSeasonHeroImageUrl = Preconditions.checkNotNull(mSeasonHeroImageUrl, "seasonHeroImageUrl");
            this.mSeasonSynopsis = Preconditions.checkNotNull(mSeasonSynopsis, "seasonSynopsis");
            this.mSeriesAsin = Preconditions.checkNotNull(mSeriesAsin, "seriesAsin");
            this.mSeriesTitle = Preconditions.checkNotNull(mSeriesTitle, "seriesTitle");
        }

        @Nonnull
        public String getSeasonAsin() {
            return mSeasonAsin;
        }

        @Nonnull
        public String getSeasonTitle() {
            return mSeasonTitle;
        }

        public int getSeasonNumber() {
            return mSeasonNumber;
        }

        @Nonnull
        public Optional<String> getSeasonImageUrl() {
            return mSeasonImageUrl;
        }

        @Nonnull
        public Optional<String> getSeasonImageUrl16x9() {
            return mSeasonImageUrl16x9;
        }

        @Nonnull
        public Optional<String> getSeasonHeroImageUrl() {
            return mSeasonHeroImageUrl;
        }

        @Nonnull
        public String getSeriesAsin() {
            return mSeriesAsin;
        }

        @Nonnull
        public String getSeriesTitle() {
            return mSeriesTitle;
        }

        @Nonnull
        public String getSeasonSynopsis() {
            return mSeasonSynopsis;
        }
    }

    /**
     * Mutable, chainable collector for the top-level values; like the season builder, it leaves
     * validation to the constructor that build calls.
     */
    public static class Builder {
        /**
         * Only the season field has a default; it starts absent, so a non-episodic title can skip
         * setSeasonMetadata.
         */
        private Optional<SeasonMetadata> mSeasonMetadata = Optional.absent();
        /**
         * On a blank builder, the three image Optionals, the title, content type, synopsis and
         * directors all start null. Each must be set, or build throws NullPointerException. The
         * two rating strings may stay null and become empty.
         */
        private Optional<String> mImageUrl;
        private Optional<String> mImageUrl16x9;
        private Optional<String> mHeroImageUrl;
        private boolean mIsAdultContent;
        private int mEpisodeNumber;
        private String mTitle;
        private ContentType mContentType;
        private long mRuntime;
        private long mCreditsStartTimeMillis;

        private long mReleaseDateEpochMicros;
        private String mSynopsis;
        private int mAmazonRating;
        private int mAmazonRatingCount;
        private String mMPAARating;
        private String mAmazonMaturityRating;
        private List<String> mDirectors;
        private boolean mHasCaptions;

        /**
         * Copies every field from the given object; the derived millis release date is not copied
         * because the constructor recomputes it from the micros value.
         */
        private Builder(@Nonnull final UserDownloadMetadata userDownloadMetadata) {
            Preconditions.checkNotNull(userDownloadMetadata, "metadata");
            mSeasonMetadata = userDownloadMetadata.getSeasonMetadata();
            mImageUrl = userDownloadMetadata.getImageUrl();
            mImageUrl16x9 = userDownloadMetadata.getImageUrl16x9();
            mHeroImageUrl = userDownloadMetadata.getHeroImageUrl();
            mIsAdultContent = userDownloadMetadata.isAdultContent();
            mEpisodeNumber = userDownloadMetadata.getEpisodeNumber();
            mTitle = userDownloadMetadata.getTitle();
            mContentType = userDownloadMetadata.getContentType();
            mRuntime = userDownloadMetadata.getRuntime();
            mCreditsStartTimeMillis = userDownloadMetadata.getCreditsStartTimeMillis();
            mReleaseDateEpochMicros = userDownloadMetadata.getReleaseDateEpochMicros();
            mSynopsis = userDownloadMetadata.getSynopsis();
            mAmazonRating = userDownloadMetadata.getAmazonRating();
            mAmazonRatingCount = userDownloadMetadata.getAmazonRatingCount();
            mMPAARating = userDownloadMetadata.getMPAARating();
            mAmazonMaturityRating = userDownloadMetadata.getAmazonMaturityRating();
            // Takes the source object's immutable list; the rebuilt object passes it through
            // ImmutableList.copyOf again in its constructor.
            mDirectors = userDownloadMetadata.getDirectors();
            mHasCaptions = userDownloadMetadata.hasCaptions();
        }

        private Builder() {
        }

        public Builder setContentType(final ContentType mContentType) {
            this.mContentType = mContentType;
            return this;
        }

        /**
         * Turns an absent synopsis into an empty string, so an optional synopsis still satisfies
         * the constructor's non-null check; a null Optional throws NullPointerException here at
         * the orNull call.
         */
        public Builder setSynopsis(final Optional<String> synopsis) {
            this.mSynopsis = Strings.nullToEmpty(synopsis.orNull());
            return this;
        }

        public Builder setImageUrl(final Optional<String> mImageUrl) {
            this.mImageUrl = mImageUrl;
            return this;
        }

        public Builder setImageUrl16x9(final Optional<String> mImageUrl16x9) {
            this.mImageUrl16x9 = mImageUrl16x9;
            return this;
        }

        public Builder setHeroImageUrl(final Optional<String> mHeroImageUrl) {
            this.mHeroImageUrl = mHeroImageUrl;
            return this;
        }

        public Builder setAdultContent(final boolean mIsAdultContent) {
            this.mIsAdultContent = mIsAdultContent;
            return this;
        }

        public Builder setEpisodeNumber(final int mEpisodeNumber) {
            this.mEpisodeNumber = mEpisodeNumber;
            return this;
        }

        public Builder setTitle(final String mTitle) {
            this.mTitle = mTitle;
            return this;
        }

        public Builder setRuntime(final long mRuntime) {
            this.mRuntime = mRuntime;
            return this;
        }

        public Builder setCreditsStartTimeMillis(final long mCreditsStartTimeMillis) {
            this.mCreditsStartTimeMillis = mCreditsStartTimeMillis;
            return this;
        }

        /**
         * Value in microseconds; for example, 2,500 micros here becomes 2 in
         * getReleaseDateEpochMillis of the built object.
         */
        public Builder setReleaseDateEpochMicros(final long mReleaseDateEpochMicros) {
            this.mReleaseDateEpochMicros = mReleaseDateEpochMicros;
            return this;
        }

        public Builder setAmazonRating(final int mAmazonRating) {
            this.mAmazonRating = mAmazonRating;
            return this;
        }

        public Builder setAmazonRatingsCount(final int mAmazonRatingCount) {
            this.mAmazonRatingCount = mAmazonRatingCount;
            return this;
        }

        /**
         * Null is accepted here and stored as an empty string by the constructor; the same holds
         * for the maturity rating setter below.
         */
        public Builder setMpaaRating(final String mMPAARating) {
            this.mMPAARating = mMPAARating;
            return this;
        }

        public Builder setAmazonMaturityRating(final String mAmazonMaturityRating) {
            this.mAmazonMaturityRating = mAmazonMaturityRating;
            return this;
        }

        /**
         * The list is copied at build time, so changes made to it afterwards do not reach the
         * built object; a null list, or a null element rejected by ImmutableList.copyOf, throws
         * NullPointerException during build.
         */
        public Builder setDirectors(final List<String> mDirectors) {
            this.mDirectors = mDirectors;
            return this;
        }

        public Builder setHasCaptions(final boolean mHasCaptions) {
            this.mHasCaptions = mHasCaptions;
            return this;
        }

        /**
         * Unlike the other setters, this one rejects null immediately; pass Optional.absent() to
         * clear the season.
         */
        @Nonnull
        public Builder setSeasonMetadata(@Nonnull final Optional<SeasonMetadata> seasonMetadata) {
            mSeasonMetadata = Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
            return this;
        }

        @Nonnull
        public UserDownloadMetadata build() {
            // Hands every builder value to the private constructor, where all the null checks
            // happen, so an incomplete builder fails here rather than at a setter.
            return new UserDownloadMetadata(
                    mSeasonMetadata,
                    mImageUrl,
                    mImageUrl16x9,
                    mHeroImageUrl,
                    mIsAdultContent,
                    mEpisodeNumber,
                    mTitle,
                    mContentType,
                    mRuntime,
                    mCreditsStartTimeMillis,
                    mReleaseDateEpochMicros,
                    mSynopsis,
                    mAmazonRating,
                    mAmazonRatingCount,
                    mMPAARating,
                    mAmazonMaturityRating,
                    mDirectors,
                    mHasCaptions);
        }
    }

    /**
     * The single place where the invariants are enforced: required references are null-checked,
     * nullable ratings become empty strings, the directors list is copied and the millis release
     * date is derived.
     */
    private UserDownloadMetadata(@Nonnull final Optional<SeasonMetadata> mSeasonMetadata,
                                 @Nonnull final Optional<String> mImageUrl,
                                 @Nonnull final Optional<String> mImageUrl16x9,
                                 @Nonnull final Optional<String> mHeroImageUrl,
                                 final boolean mIsAdultContent,
                                 final int mEpisodeNumber,
                                 @Nonnull final String mTitle,
                                 @Nonnull final ContentType mContentType,
                                 final long mRuntime,
                                 final long mCreditsStartTimeMillis,
                                 final long mReleaseDateEpochMicros,
                                 @Nonnull final String mSynopsis,
                                 final int mAmazonRating,
                                 final int mAmazonRatingCount,
                                 @Nullable final String mMPAARating,
                                 @Nullable final String mAmazonMaturityRating,
                                 @Nonnull final List<String> mDirectors,
                                 final boolean mHasCaptions) {
        this.mSeasonMetadata = Preconditions.checkNotNull(mSeasonMetadata, "seasonMetadata");
        this.mImageUrl = Preconditions.checkNotNull(mImageUrl, "imageUrl");
        this.mImageUrl16x9 = Preconditions.checkNotNull(mImageUrl16x9, "imageUrl16x9");
        this.mHeroImageUrl = Preconditions.checkNotNull(mHeroImageUrl, "heroImageUrl");
        this.mIsAdultContent = mIsAdultContent;
        this.mEpisodeNumber = mEpisodeNumber;
        this.mTitle = Preconditions.checkNotNull(mTitle, "title");
        this.mContentType = Preconditions.checkNotNull(mContentType, "contentType");
        this.mRuntime = mRuntime;
        this.mCreditsStartTimeMillis = mCreditsStartTimeMillis;
        this.mReleaseDateEpochMicros = mReleaseDateEpochMicros;
        // TimeUnit conversion divides by 1,000 and drops the remainder, so 2,999 micros becomes 2
        // millis.
        this.mReleaseDateEpochMillis = TimeUnit.MICROSECONDS.toMillis(mReleaseDateEpochMicros);
        this.mSynopsis = Preconditions.checkNotNull(mSynopsis, "synopsis");
        this.mAmazonRating = mAmazonRating;
        this.mAmazonRatingCount = mAmazonRatingCount;
        this.mMPAARating = Strings.nullToEmpty(mMPAARating);
        this.mAmazonMaturityRating = Strings.nullToEmpty(mAmazonMaturityRating);
        this.mDirectors = ImmutableList.copyOf(Preconditions.checkNotNull(mDirectors, "directors"));
        this.mHasCaptions = mHasCaptions;
    }

    @Nonnull
    public Optional<SeasonMetadata> getSeasonMetadata() {
        return mSeasonMetadata;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public Optional<String> getImageUrl() {
        return mImageUrl;
    }

    @Nonnull
    public Optional<String> getImageUrl16x9() {
        return mImageUrl16x9;
    }

    @Nonnull
    public Optional<String> getHeroImageUrl() {
        return mHeroImageUrl;
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public long getReleaseDateEpochMicros() {
        return mReleaseDateEpochMicros;
    }

    public long getReleaseDateEpochMillis() {
        return mReleaseDateEpochMillis;
    }

    public long getRuntime() {
        return mRuntime;
    }

    public long getCreditsStartTimeMillis() {
        return mCreditsStartTimeMillis;
    }

    @Nonnull
    public String getSynopsis() {
        return mSynopsis;
    }

    public int getAmazonRating() {
        return mAmazonRating;
    }

    public int getAmazonRatingCount() {
        return mAmazonRatingCount;
    }

    @Nonnull
    public String getMPAARating() {
        return mMPAARating;
    }

    @Nonnull
    public String getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    @Nonnull
    public ImmutableList<String> getDirectors() {
        return mDirectors;
    }

    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    public boolean hasCaptions() {
        return mHasCaptions;
    }
}
