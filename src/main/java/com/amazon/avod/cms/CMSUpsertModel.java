package com.amazon.avod.cms;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.util.ObjectMapperHelperUtil;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the model object that will be used to store the information to be upserted.
 * All of the optional String fields here can be {@link Optional#absent()}; checks to ensure this must be in place for any component that
 * needs to read a {@link CMSUpsertModel} and perform an operation upsert. See getters for the optional fields for details about what they
 * represent.
 */
public class CMSUpsertModel {

    /**
     * Every field is final and holds immutable values, so a built model never changes, even if its
     * builder is modified afterward.
     */
    private final ContentType mContentType;

    private final String mTitle;

    private final String mTitleId;

    private final Optional<String> mTitleImageUrl;

    private final Optional<String> mSeasonTitleImageUrl;

    private final Optional<String> mDetailPageHeroImageUrl;

    private final Optional<String> mSeriesTitle;

    private final Optional<String> mSeasonTitleId;

    private final Optional<String> mSeasonTitle;

    private final boolean mAdult;

    private final boolean mXray;

    private final int mSeasonNumber;

    /**
     * Constructs a CMSUpsertModel, private constructor; use {@link #newBuilder(ContentType, String, String)} to obtain a builder using the
     * three required parameters.
     * @param builder The model builder.
     */
    private CMSUpsertModel(@Nonnull final Builder builder) {
        // The three required values were null-checked in the Builder constructor and are copied
        // here without a new check.
        mContentType = builder.mContentType;
        mTitle = builder.mTitle;
        mTitleId = builder.mTitleId;
        // The builder starts these as absent and its setters use fromNullable, so they are never
        // null through the API. These checks catch a null written directly to a package-private
        // builder field by code in this package.
        mTitleImageUrl = Preconditions.checkNotNull(builder.mTitleImageUrl, "builder.mTitleImageUrl");
        mSeasonTitleImageUrl = Preconditions.checkNotNull(builder.mSeasonTitleImageUrl, "builder.mSeasonTitleImageUrl");
        mDetailPageHeroImageUrl = Preconditions.checkNotNull(builder.mDetailPageHeroImageUrl, "builder.mDetailPageHeroImageUrl");
        mSeriesTitle = Preconditions.checkNotNull(builder.mSeriesTitle, "builder.mSeriesTitle");
        mSeasonTitleId = Preconditions.checkNotNull(builder.mSeasonTitleId, "builder.mSeasonTitleId");
        mSeasonTitle = Preconditions.checkNotNull(builder.mSeasonTitle, "builder.mSeasonTitle");
        mAdult = builder.mAdult;
        mXray = builder.mXray;
        // setSeasonNumber already clamps to 0 and the default is 0, so only a direct write to the
        // package-private field can bring a negative number here.
        mSeasonNumber = Preconditions2.checkNonNegative(builder.mSeasonNumber, "mSeasonNumber");
    }

    /**
     * @return The type of the content that this CMSUpsertModel represents.
     */
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * @return The title of the content that this CMSUpsertModel represents; for an episode, this should be the full name of the episode.
     */
    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return The title ID of the content that this CMSUpsertModel represents (e.g. amzn.dv.123456).
     */
    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    /**
     * @return The URL string representing the title image associated with the content that this CMSUpsertModel represents, or
     * {@link Optional#absent()} if no such string was passed to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getTitleImageUrl() {
        return mTitleImageUrl;
    }

    /**
     * @return The URL string representing the season title image associated with the content that this CMSUpsertModel represents, or
     * {@link Optional#absent()} if no such string was passed to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getSeasonTitleImageUrl() {
        return mSeasonTitleImageUrl;
    }

    /**
     * @return The URL string of the detail page hero image, or {@link Optional#absent()} if
     * no such string was passed to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getDetailPageHeroImageUrl() {
        return mDetailPageHeroImageUrl;
    }

    /**
     * @return The series title of the content that this CMSUpsertModel represents, or {@link Optional#absent()} if no such string was passed
     * to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getSeriesTitle() {
        return mSeriesTitle;
    }

    /**
     * @return The season title ID (amzn.dv...) associated with the content that this model represents, or {@link Optional#absent()} if no
     * such string was passed to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getSeasonTitleId() {
        return mSeasonTitleId;
    }

    /**
     * @return The season title associated with the content that this model represents, or {@link Optional#absent()} if no such string was
     * passed to this model's {@link Builder}.
     */
    @Nonnull
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    /**
     * @return {@code true} if the model associated with the item represents an adult content; otherwise the value derived from the
     * {@link Builder} input, defaulting to {@code false} if nothing was passed to this model's {@link Builder}.
     */
    public boolean getIsAdult() {
        return mAdult;
    }

    /**
     * @return {@code true} if the model associated with the item has xray capabilities; otherwise the value derived from the
     * {@link Builder} input, defaulting to {@code false} if nothing was passed to this model's {@link Builder}.
     */
    public boolean getHasXray() {
        return mXray;
    }

    /**
     * Gets the season number value for this model; will always be non-negative.
     * @return The season number value of the content that this model represents, or {@code 0} if no such number was passed into the
     * {@link Builder} that built this model, or if the number that was passed in was negative.
     */
    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    /**
     * Creates a {@link Builder} to build a {@link CMSUpsertModel} model using the specified required parameters, while all optional
     * parameters are given default values.
     * Use this function's returned {@link Builder} to build a {@link CMSUpsertModel} model.
     * @param contentType The type of the content that this model represents.
     * @param title The title of the content that this model represents; for an episode, this should be the full name of the episode.
     * @param titleId The title ID of the content that this model represents.
     * @return A {@link Builder} that will build a {@link CMSUpsertModel} model.
     */
    @Nonnull
    public static Builder newBuilder(@Nonnull final ContentType contentType, @Nonnull final String title, @Nonnull final String titleId) {
        // The Builder constructor is private, so this is the only way to get a builder. Each
        // builder gets its own ObjectMapperHelperUtil.
        return new Builder(new ObjectMapperHelperUtil(), contentType, title, titleId);
    }

    /**
     * Builds a {@link CMSUpsertModel}.
     */
    public static class Builder {

        private final ObjectMapperHelperUtil mObjectMapperHelperUtil;

        /**
         * Code in this package can write these package-private fields without the setters,
         * skipping the null-to-absent conversion and the clamp. The model constructor rechecks the
         * Optional fields and the season number.
         */
        final ContentType mContentType;

        final String mTitle;

        final String mTitleId;

        Optional<String> mTitleImageUrl;

        Optional<String> mSeasonTitleImageUrl;

        Optional<String> mDetailPageHeroImageUrl;

        Optional<String> mSeriesTitle;

        Optional<String> mSeasonTitleId;

        Optional<String> mSeasonTitle;

        boolean mAdult;

        boolean mXray;

        int mSeasonNumber;

        /**
         * Matches the clamp floor in setSeasonNumber, so an unset season number and a negative one
         * both end up as 0.
         */
        private static final int DEFAULT_INT = 0;

        private Builder(@Nonnull final ObjectMapperHelperUtil objectMapperHelperUtil, @Nonnull final ContentType contentType,
                @Nonnull final String title, @Nonnull final String titleId) {
            // Optional fields start absent, never null, so build() works even if no setter is
            // called.
            mTitleImageUrl = Optional.absent();
            mSeasonTitleImageUrl = Optional.absent();
            mDetailPageHeroImageUrl = Optional.absent();
            mSeriesTitle = Optional.absent();
            mSeasonTitleId = Optional.absent();
            mSeasonTitle = Optional.absent();
            mAdult = false;
            mXray = false;
            mSeasonNumber = DEFAULT_INT;

            mObjectMapperHelperUtil = Preconditions.checkNotNull(objectMapperHelperUtil, "objectMapperHelperUtil");
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
            // Only null is rejected; an empty title or title ID passes.
            mTitle = Preconditions.checkNotNull(title, "title");
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        }

        /**
         * Sets the title image URL string; if this is not called explicitly or if this is called with a null parameter, the title image
         * URL will be {@link Optional#absent()}
         * @param titleImageUrl The title image URL; if null, then the title image URL will be {@link Optional#absent()}.
         * @return This builder.
         */
        @Nonnull
        public Builder setTitleImageUrl(@Nullable final String titleImageUrl) {
            // Passing null resets a previously set URL to absent.
            mTitleImageUrl = Optional.fromNullable(titleImageUrl);
            return this;
        }

        /**
         * Sets the season title image URL string; if this is not called explicitly or if this is called with a null parameter, the season
         * title image URL will be {@link Optional#absent()}
         * @param seasonTitleImageUrl The season title image URL; if null, then the season title image URL will be {@link Optional#absent()}.
         * @return This builder.
         */
        @Nonnull
        public Builder setSeasonTitleImageUrl(@Nullable final String seasonTitleImageUrl) {
            mSeasonTitleImageUrl = Optional.fromNullable(seasonTitleImageUrl);
            return this;
        }

        /**
         * Sets the detail page hero image URL string; if this is not called explicitly or if this is called with a null parameter,
         * this field will be {@link Optional#absent()}
         * @param detailPageHeroImageUrl The detail page hero image URL; if null, then the detail page hero
         *         image URL will be {@link Optional#absent()}.
         * @return This builder.
         */
        @Nonnull
        public Builder setDetailPageHeroImageUrl(@Nullable final String detailPageHeroImageUrl) {
            mDetailPageHeroImageUrl = Optional.fromNullable(detailPageHeroImageUrl);
            return this;
        }

        /**
         * Sets the series title; if this is not called explicitly or if this is called with a null parameter, the title will be
         * {@link Optional#absent()}
         * @param seriesTitle The series title; if null, the series title will be {@link Optional#absent()}
         * @return This builder.
         */
        @Nonnull
        public Builder setSeriesTitle(@Nullable final String seriesTitle) {
            mSeriesTitle = Optional.fromNullable(seriesTitle);
            return this;
        }

        /**
         * Sets the season title ID (amzn.dv...); if this is not called explicitly or if this is called with a null parameter,
         * the ID will be {@link Optional#absent()}.
         * @param seasonTitleId The season title ID; if null, then the season title ID will be {@link Optional#absent()}.
         * @return This builder.
         */
        @Nonnull
        public Builder setSeasonTitleId(@Nullable final String seasonTitleId) {
            mSeasonTitleId = Optional.fromNullable(seasonTitleId);
            return this;
        }

        /**
         * Sets the season title; if this is not called explicitly or if this is called with a null parameter, the title will be
         * {@link Optional#absent()}.
         * @param seasonTitle The season title; if null, then the season title will be {@link Optional#absent()}.
         * @return This builder.
         */
        @Nonnull
        public Builder setSeasonTitle(@Nullable final String seasonTitle) {
            mSeasonTitle = Optional.fromNullable(seasonTitle);
            return this;
        }

        /**
         * Sets whether the item has Xray; note that {@link ObjectMapperHelperUtil#convertOrDefault(Boolean)} is used in this function
         * to handle the assignment of the value stored in {@code mXray}, so if no value is given, the default value of that
         * method will be used.
         * @param hasXray {@code true} if and only if the item has Xray, {@code false} if otherwise, or {@code null} if not known.
         * @return This builder.
         */
        @Nonnull
        public Builder setHasXray(@Nullable final Boolean hasXray) {
            // A null argument does not keep the earlier value. setHasXray(true) followed by
            // setHasXray(null) stores the default of convertOrDefault instead.
            mXray = mObjectMapperHelperUtil.convertOrDefault(hasXray);
            return this;
        }

        /**
         * Sets whether the item is adult content; note that {@link ObjectMapperHelperUtil#convertOrDefault(Boolean)} is used in this function
         * to handle the assignment of the value stored in {@code mAdult}, so if no value is given, the default value of that
         * method will be used.
         * @param isAdult {@code true} if and only if the item is adult content, {@code false} if otherwise, or {@code null} if not known.
         * @return This builder.
         */
        @Nonnull
        public Builder setIsAdult(@Nullable final Boolean isAdult) {
            // Works like setHasXray: null replaces any earlier value with the converter's default.
            mAdult = mObjectMapperHelperUtil.convertOrDefault(isAdult);
            return this;
        }

        /**
         * Sets the season number for the item; note that {@link ObjectMapperHelperUtil#convertOrDefault(Integer)} is used in this function
         * to handle the assignment of the value stored in {@code mSeasonNumber}, so if no value is given, the default value of that
         * method will be used. Negative values are clamped to {@code 0}.
         * @param seasonNumber The season number of the item, {@code null} if not known.
         * @return This builder.
         */
        @Nonnull
        public Builder setSeasonNumber(@Nullable final Integer seasonNumber) {
            // The clamp applies after conversion, so even a negative default becomes 0. For
            // example, 3 stays 3 and -2 becomes 0.
            mSeasonNumber = Math.max(mObjectMapperHelperUtil.convertOrDefault(seasonNumber), 0);
            return this;
        }

        /**
         * Builds the {@link CMSUpsertModel}.
         * @return the {@link CMSUpsertModel} built by this builder.
         */
        @Nonnull
        public CMSUpsertModel build() {
            // Can be called more than once. Each call snapshots the builder's current values, and
            // the builder is not reset.
            return new CMSUpsertModel(this);
        }
    }
}
