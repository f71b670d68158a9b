/*
 * Immutable record of one title's display data (identifiers, titles, season and episode numbers,
 * ratings, image URLs, emblem flags, analytics maps and optional playback, entitlement and removal
 * data), always built from a generic Builder. Three paths fill that builder. Jackson maps JSON
 * keys onto the annotated setters, the Parcelable CREATOR refills it through Builder.fromParcel,
 * and callers can chain setters in code. Each path ends in build(), whose constructor runs the
 * null and non-empty checks. Missing values are Optional.absent() rather than null, except the two
 * deprecated nullable URL strings, and unset ratings are -1. writeToParcel and fromParcel must
 * keep the same field order.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.core.titlemodel.PlaybackMetadata;
import com.amazon.avod.core.titlemodel.TitleImageUrls;
import com.amazon.avod.core.titlemodel.UserEntitlementMetadata;
import com.amazon.avod.core.util.ParcelableUtils;
import com.amazon.avod.discovery.collections.RemoveAction;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.ParcelUtils;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Model of a title shown as cover art, built through {@link Builder} from JSON, a parcel or code.
 */
@JsonDeserialize(builder = CoverArtTitleModel.Builder.class)
public class CoverArtTitleModel implements Parcelable, Serializable {

    /**
     * Default the builder gives the average rating, the ratings count and the second rating score,
     * so -1 from those getters means no value was supplied.
     */
    public static final int UNKNOWN_RATING = -1;

    /**
     * Title identifier. The constructor rejects it when null or empty, it is the first field
     * equals compares, and toString prints it.
     */
    private final String mAsin;
    private final String mTitle;
    private final Optional<String> mSeriesTitle;
    private final Optional<Integer> mEpisodeNumber;
    private final Optional<Integer> mSeasonNumber;
    private final Optional<String> mSeasonTitleId;
    private final String mDescription;
    private final Optional<String> mSynopsis;
    /**
     * Kept as a CharSequence rather than a String so spans on the text can be carried, which is
     * why writeToParcel writes it with TextUtils instead of writeString.
     */
    private final Optional<CharSequence> mOffersString;
    private final ContentType mContentType;
    private final Optional<String> mRegulatoryRating;
    /**
     * Filled from the builder's mPublicReleaseDate, which the JSON key publicReleaseDate sets, so
     * the name differs between builder and model.
     */
    private final Optional<Long> mReleaseDateEpochMillis;
    private final Optional<Long> mTitleLengthMillis;
    private final Optional<String> mAmazonMaturityRating;
    /**
     * May be null but never empty, because the last constructor check rejects an empty string.
     * When no TitleImageUrls is given, it seeds the TITLE entry of mTitleImageUrls.
     */
    @Deprecated
    @Nullable private final String mRawImageUrl;
    /**
     * Never null: the constructor takes the builder's set, else builds one from the raw URL, else
     * builds an empty set.
     */
    @Nonnull
    private final TitleImageUrls mTitleImageUrls;
    @Deprecated
    @Nullable private final String mHeroImageUrl;
    /**
     * Unlike the other two deprecated URLs this one is an Optional, which is absent when its
     * setter received null.
     */
    @Deprecated @Nonnull private final Optional<String> mSeasonHeroImageUrl;
    private final boolean mIsAdultContent;
    /**
     * Starts at -1 from the builder default. The builder setter passes values through a
     * non-negative check before storing them.
     */
    private final double mAmazonAverageRating;
    /** Represents the number of Amazon ratings. */
    private final int mAmazonRatingsCount;
    private final double mImdbRating;
    private final ImmutableList<String> mStarringCast;
    private final boolean mShowHdEmblem;
    private final boolean mShowPrimeEmblem;
    private final boolean mHasSubtitles;
    private final boolean mHasXray;
    private final boolean mHasServerSideDescription;
    /**
     * Takes part in equals and hashCode, while mCascadeAnalytics below is only held, exposed and
     * parcelled.
     */
    private final ImmutableMap<String, String> mAnalytics;
    private final ImmutableMap<String, String> mCascadeAnalytics;
    private final Optional<String> mSeasonTitle;
    private final Optional<String> mEntityType;
    private final Optional<PlaybackMetadata> mPlaybackMetadata;
    private final boolean mIsPlayable;
    private final Optional<UserEntitlementMetadata> mUserEntitlementMetadata;
    private final Optional<RemoveAction> mRemoveAction;

    /**
     * Returns a raw Builder, so chained setters are typed as Builder. A subclass that declares its
     * own type parameter gets its own type back from self() instead.
     */
    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies the builder fields and validates them. A null or empty title id throws
     * IllegalArgumentException, and a null required field throws NullPointerException whose
     * message names the builder field. Because the builder defaults Optionals to absent and
     * collections to empty, only the title id, title, description and content type must be set
     * before build().
     */
    protected CoverArtTitleModel(@Nonnull final Builder builder) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.mTitleId), "titleId cannot be null or empty");
        mAsin = builder.mTitleId;
        mTitle = Preconditions.checkNotNull(builder.mTitle, "builder.mTitle");
        mSeriesTitle = Preconditions.checkNotNull(builder.mSeriesTitle, "builder.mSeriesTitle");
        mEpisodeNumber = builder.mEpisodeNumber;
        mSeasonNumber = builder.mSeasonNumber;
        mSeasonTitleId = Preconditions.checkNotNull(builder.mSeasonTitleId, "builder.mSeasonTitleId");
        mSeasonTitle = Preconditions.checkNotNull(builder.mSeasonTitle, "builder.mSeasonTitle");
        mDescription = Preconditions.checkNotNull(builder.mDescription, "builder.mDescription");
        mSynopsis = Preconditions.checkNotNull(builder.mSynopsis, "builder.mSynopsis");
        mOffersString = Preconditions.checkNotNull(builder.mOffersString, "builder.mOffersString");
        mContentType = Preconditions.checkNotNull(builder.mContentType, "builder.mContentType");
        mRegulatoryRating = Preconditions.checkNotNull(builder.mRegulatoryRating, "builder.mRegulatoryRating");
        mReleaseDateEpochMillis = Preconditions.checkNotNull(builder.mPublicReleaseDate, "builder.mPublicReleaseDate");
        mTitleLengthMillis = Preconditions.checkNotNull(builder.mTitleLengthMillis, "builder.mTitleLengthMillis");
        mAmazonMaturityRating = Preconditions.checkNotNull(builder.mAmazonMaturityRating, "builder.mAmazonMaturityRating");

        mRawImageUrl = builder.mRawImageUrl;
        // Picks the image set in priority order. Example: with no TitleImageUrls and a raw URL of
        // "u", the result is a set with one TITLE entry "u". With neither given, the set is empty.
        // A given set wins even when a raw URL is also present, and the raw URL then lives only in
        // mRawImageUrl.
        if (builder.mTitleImageUrls != null) {
           mTitleImageUrls = builder.mTitleImageUrls;
        } else if (builder.mRawImageUrl != null) {
            mTitleImageUrls = new TitleImageUrls.Builder().addImageUrl(TitleImageUrls.ImageUrlType.TITLE, mRawImageUrl).build();
        } else {
            mTitleImageUrls = new TitleImageUrls.Builder().build();
        }
        // Backs the @Nonnull promise of getTitleImageUrls and writeToParcel's assumption that the
        // set exists.
        Preconditions.checkNotNull(mTitleImageUrls, "mTitleImageUrls");

        mHeroImageUrl = builder.mHeroImageUrl;
        mSeasonHeroImageUrl = Preconditions.checkNotNull(builder.mSeasonHeroImageUrl, "builder.mSeasonHeroImageUrl");
        mIsAdultContent = builder.mIsAdultContent;
        mAmazonAverageRating = builder.mAmazonAverageRating;
        mAmazonRatingsCount = builder.mAmazonRatingsCount;
        mImdbRating = builder.mImdbRating;
        mStarringCast = Preconditions.checkNotNull(builder.mStarringCast, "builder.mStarringCast");
        mShowHdEmblem = builder.mShowHdEmblem;
        mShowPrimeEmblem = builder.mShowPrimeEmblem;
        mHasSubtitles = builder.mHasSubtitles;
        mHasXray = builder.mHasXray;
        mHasServerSideDescription = builder.mHasServerSideDescription;
        mAnalytics = Preconditions.checkNotNull(builder.mAnalytics, "builder.mAnalytics");
        mCascadeAnalytics = Preconditions.checkNotNull(builder.mCascadeAnalytics, "builder.mCascadeAnalytics");
        mEntityType = Preconditions.checkNotNull(builder.mEntityType, "builder.mEntityType");
        mPlaybackMetadata = Preconditions.checkNotNull(builder.mPlaybackMetadata, "builder.mPlaybackMetadata");
        mIsPlayable = builder.mIsPlayable;
        mUserEntitlementMetadata = Preconditions.checkNotNull(builder.mUserEntitlementMetadata, "builder.mUserEntitlementMetadata");
        mRemoveAction = Preconditions.checkNotNull(builder.mRemoveAction, "builder.mRemoveAction");

        // Runs after the image fallback above, so a builder holding an empty raw URL still fails
        // build() with IllegalArgumentException and no model is returned.
        Preconditions.checkArgument(mRawImageUrl == null || !mRawImageUrl.isEmpty(), "RawImageUrl cannot be an empty string");
    }

    @Nonnull
    public String getAsin() {
        return mAsin;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    @Nonnull
    public Optional<String> getSeriesTitle() {
        return mSeriesTitle;
    }

    @Nonnull
    public Optional<Integer> getEpisodeNumber() {
        return mEpisodeNumber;
    }

    @Nonnull
    public Optional<Integer> getSeasonNumber() {
        return mSeasonNumber;
    }

    @Nonnull
    public Optional<String> getSeasonTitleId() {
        return mSeasonTitleId;
    }

    @Nonnull
    public Optional<String> getSeasonTitle() {
        return mSeasonTitle;
    }

    @Nonnull
    public String getDescription() {
        return mDescription;
    }

    @Nonnull
    public Optional<String> getSynopsis() {
        return mSynopsis;
    }

    @Nonnull
    public Optional<CharSequence> getOffersString() {
        return mOffersString;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public Optional<String> getRegulatoryRating() {
        return mRegulatoryRating;
    }

    /**
     * The public release date, or {@link Optional#absent()} if there is no release date.
     */
    @Nonnull
    public Optional<Long> getReleaseDateEpochMillis() {
        return mReleaseDateEpochMillis;
    }

    @Nonnull
    public Optional<Long> getTitleLengthMillis() {
        return mTitleLengthMillis;
    }

    /**
     * Returns the maturity rating of the given content, or {@link Optional#absent()} if there is none.
     */
    @Nonnull
    public Optional<String> getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    /**
     * We are deprecating this for {@link TitleImageUrls}.
     */
    @Deprecated
    @Nullable
    public String getRawImageUrl() {
        return mRawImageUrl;
    }

    /**
     * Provides the {@link TitleImageUrls} containing URLs for the various types of media.
     *
     * @return {@link TitleImageUrls} which should not be null but can be empty.
     */
    @Nonnull
    public TitleImageUrls getTitleImageUrls() {
        return mTitleImageUrls;
    }

    /**
     * We are deprecating this for {@link TitleImageUrls}.
     */
    @Deprecated
    @Nullable
    public String getHeroImageUrl() {
        return mHeroImageUrl;
    }

    /**
     * We are deprecating this for {@link TitleImageUrls}.
     */
    @Deprecated
    @Nonnull
    public Optional<String> getSeasonHeroImageUrl() {
        return mSeasonHeroImageUrl;
    }

    public boolean isAdultContent() {
        return mIsAdultContent;
    }

    /**
     * @return The Amazon average rating of the title, or -1 if there is none.
     */
    public double getAmazonAverageRating() {
        return mAmazonAverageRating;
    }

    /**
     * @return The count of ratings behind the {@link #getAmazonAverageRating()} result, or -1 if unknown.
     */
    public int getAmazonRatingsCount() {
        return mAmazonRatingsCount;
    }

    /**
     * @return IMDB rating, or -1 if there is none
     */
    public double getImdbRating() {
        return mImdbRating;
    }

    @Nonnull
    public ImmutableList<String> getStarringCast() {
        return mStarringCast;
    }

    public boolean showHdEmblem() {
        return mShowHdEmblem;
    }

    public boolean showPrimeEmblem() {
        return mShowPrimeEmblem;
    }

    public boolean hasSubtitles() {
        return mHasSubtitles;
    }

    public boolean hasXray() {
        return mHasXray;
    }

    public boolean hasServerSideDescription() {
        return mHasServerSideDescription;
    }

    @Nonnull
    public ImmutableMap<String, String> getAnalytics() {
        return mAnalytics;
    }

    @Nonnull
    public ImmutableMap<String, String> getCascadeAnalytics() {
        return mCascadeAnalytics;
    }

    @Nonnull
    public Optional<String> getEntityType() {
        return mEntityType;
    }

    @Nonnull
    public Optional<PlaybackMetadata> getPlaybackMetadata() {
        return mPlaybackMetadata;
    }

    @Nonnull
    public boolean getIsPlayable() {
        return mIsPlayable;
    }

    @Nonnull
    public Optional<UserEntitlementMetadata> getUserEntitlementMetadata() {
        return mUserEntitlementMetadata;
    }

    @Nonnull
    public Optional<RemoveAction> getRemoveAction() {
        return mRemoveAction;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof CoverArtTitleModel)) {
            return false;
        }

        final CoverArtTitleModel compared = (CoverArtTitleModel) other;
        // Objects.equal boxes the primitive fields, so doubles compare with Double.equals: two NaN
        // ratings are equal, while 0.0 and -0.0 are not.
        return !(    !Objects.equal(compared.mAsin, mAsin)
                  || !Objects.equal(compared.mRawImageUrl, mRawImageUrl)
                  || !Objects.equal(compared.mTitleImageUrls, mTitleImageUrls)
                  || !Objects.equal(compared.mTitle, mTitle)
                  || !Objects.equal(compared.mSeriesTitle, mSeriesTitle)
                  || !Objects.equal(compared.mEpisodeNumber, mEpisodeNumber)
                  || !Objects.equal(compared.mSeasonNumber, mSeasonNumber)
                  || !Objects.equal(compared.mSeasonTitleId, mSeasonTitleId)
                  || !Objects.equal(compared.mDescription, mDescription)
                  || !Objects.equal(compared.mSynopsis, mSynopsis)
                  || !Objects.equal(compared.mOffersString, mOffersString)
                  || !Objects.equal(compared.mContentType, mContentType)
                  || !Objects.equal(compared.mRegulatoryRating, mRegulatoryRating)
                  || !Objects.equal(compared.mReleaseDateEpochMillis, mReleaseDateEpochMillis)
                  || !Objects.equal(compared.mTitleLengthMillis, mTitleLengthMillis)
                  || !Objects.equal(compared.mAmazonMaturityRating, mAmazonMaturityRating)
                  || !Objects.equal(compared.mIsAdultContent, mIsAdultContent)
                  || !Objects.equal(compared.mAmazonAverageRating, mAmazonAverageRating)
                  || !Objects.equal(compared.mAmazonRatingsCount, mAmazonRatingsCount)
                  || !Objects.equal(compared.mImdbRating, mImdbRating)
                  || !Objects.equal(compared.mStarringCast, mStarringCast)
                  || !Objects.equal(compared.mShowHdEmblem, mShowHdEmblem)
                  || !Objects.equal(compared.mShowPrimeEmblem, mShowPrimeEmblem)
                  || !Objects.equal(compared.mHasSubtitles, mHasSubtitles)
                  || !Objects.equal(compared.mHasXray, mHasXray)
                  || !Objects.equal(compared.mHasServerSideDescription, mHasServerSideDescription)
                  || !Objects.equal(compared.mAnalytics, mAnalytics)
                  || !Objects.equal(compared.mPlaybackMetadata, mPlaybackMetadata)
                  || !Objects.equal(compared.mIsPlayable, mIsPlayable)
                  || !Objects.equal(compared.mUserEntitlementMetadata, mUserEntitlementMetadata)
        );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAsin, mRawImageUrl, mTitleImageUrls, mTitle, mSeriesTitle, mEpisodeNumber, mSeasonNumber, mSeasonTitleId, mDescription,
                                mSynopsis, mOffersString, mContentType, mRegulatoryRating, mReleaseDateEpochMillis, mTitleLengthMillis,
                                mAmazonMaturityRating, mIsAdultContent, mAmazonAverageRating, mAmazonRatingsCount, mImdbRating, mStarringCast, mShowHdEmblem,
                                mShowPrimeEmblem, mHasSubtitles, mHasXray, mHasServerSideDescription, mAnalytics, mPlaybackMetadata, mIsPlayable,
                                mUserEntitlementMetadata);
    }

    @Override
    public String toString() {
        return  MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("asin", mAsin)
                .add("title", DLog.maskString(mTitle))
                .toString();
    }

    /**
     * Rebuilds through Builder.fromParcel and build(), so parcel data passes the same constructor
     * checks as JSON or code. For example, a parcel holding a null identifier makes
     * createFromParcel throw IllegalArgumentException.
     */
    public static final Parcelable.Creator<CoverArtTitleModel> CREATOR = new Parcelable.Creator<CoverArtTitleModel>() {
        @Override
        public CoverArtTitleModel createFromParcel(final Parcel source) {
            return new CoverArtTitleModel.Builder().fromParcel(source).build();
        }

        @Override
        public CoverArtTitleModel[] newArray(final int size) {
            return new CoverArtTitleModel[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mAsin);
        dest.writeString(mTitle);
        dest.writeString(mSeriesTitle.orNull());
        // Must be read back with ParcelableUtils.readOptionalNonnegativeInt, which pairs with this
        // call on how an absent number is encoded.
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mEpisodeNumber);
        ParcelableUtils.writeOptionalNonnegativeInt(dest, mSeasonNumber);
        dest.writeString(mSeasonTitleId.orNull());
        dest.writeString(mDescription);
        dest.writeString(mSynopsis.orNull());
        // TextUtils.writeToParcel keeps the CharSequence's spans and accepts null, which is how an
        // absent offers string is written. TextUtils.CHAR_SEQUENCE_CREATOR reads it back.
        TextUtils.writeToParcel(mOffersString.orNull(), dest, flags);
        // Resolved on read with ContentType.lookup, so the written name must be one lookup
        // recognises.
        dest.writeString(mContentType.name());
        dest.writeString(mRegulatoryRating.orNull());
        dest.writeString(mAmazonMaturityRating.orNull());
        dest.writeString(mRawImageUrl);
        // Never null here because the constructor always supplies a set. fromParcel reads it with
        // the TitleImageUrls class loader.
        dest.writeParcelable(mTitleImageUrls, 0);
        dest.writeString(mHeroImageUrl);
        // Booleans are written as 1 or 0, and the reader treats only 1 as true.
        dest.writeInt(mIsAdultContent ? 1 : 0);
        dest.writeDouble(mAmazonAverageRating);
        dest.writeInt(mAmazonRatingsCount);
        dest.writeDouble(mImdbRating);
        dest.writeStringList(mStarringCast);
        dest.writeInt(mShowHdEmblem ? 1 : 0);
        dest.writeInt(mShowPrimeEmblem ? 1 : 0);
        dest.writeInt(mHasSubtitles ? 1 : 0);
        dest.writeInt(mHasXray ? 1 : 0);
        dest.writeInt(mHasServerSideDescription ? 1 : 0);
        // Both maps are written with writeMap and read back by ParcelUtils.readImmutableMap as
        // String-to-String maps, in this order.
        dest.writeMap(mAnalytics);
        dest.writeMap(mCascadeAnalytics);
        dest.writeString(mSeasonTitle.orNull());
        dest.writeString(mSeasonHeroImageUrl.orNull());
    }

    /**
     * Zero because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mutable builder whose type parameter T is the concrete builder type, so a subclass declared
     * as Builder<Sub> gets setters that return Sub for chaining. Fields are package-private so the
     * model's constructor reads them directly. Defaults are absent Optionals, empty collections,
     * false flags and -1 ratings. The id, title, description, content type and the three image
     * fields start as null.
     */
    public static class Builder<T extends Builder<T>> {

        /**
         * Required: build() throws unless this holds a non-empty string.
         */
        String mTitleId;
        String mTitle;
        String mDescription;
        ContentType mContentType;
        String mRawImageUrl;
        String mHeroImageUrl;
        TitleImageUrls mTitleImageUrls;

        Optional<String> mSeriesTitle = Optional.absent();
        Optional<Integer> mEpisodeNumber = Optional.absent();
        Optional<Integer> mSeasonNumber = Optional.absent();
        Optional<String> mSeasonTitleId = Optional.absent();

        Optional<String> mSynopsis = Optional.absent();
        Optional<CharSequence> mOffersString = Optional.absent();
        boolean mIsAdultContent;
        Optional<String> mRegulatoryRating = Optional.absent();
        Optional<String> mAmazonMaturityRating = Optional.absent();
        /**
         * These defaults equal UNKNOWN_RATING, and the int count takes the same -1.
         */
        double mAmazonAverageRating = UNKNOWN_RATING;
        int mAmazonRatingsCount = UNKNOWN_RATING;
        double mImdbRating = UNKNOWN_RATING;
        ImmutableList<String> mStarringCast = ImmutableList.of();
        boolean mShowHdEmblem;
        boolean mShowPrimeEmblem;
        boolean mHasSubtitles;
        boolean mHasXray;
        boolean mHasServerSideDescription;
        ImmutableMap<String, String> mAnalytics = ImmutableMap.of();
        ImmutableMap<String, String> mCascadeAnalytics = ImmutableMap.of();
        Optional<String> mEntityType = Optional.absent();
        Optional<PlaybackMetadata> mPlaybackMetadata = Optional.absent();
        boolean mIsPlayable;
        Optional<UserEntitlementMetadata> mUserEntitlementMetadata = Optional.absent();
        Optional<RemoveAction> mRemoveAction = Optional.absent();

        Optional<Long> mTitleLengthMillis = Optional.absent();
        Optional<Long> mPublicReleaseDate = Optional.absent();
        Optional<String> mSeasonTitle = Optional.absent();
        Optional<String> mSeasonHeroImageUrl = Optional.absent();

        /**
         * Outside this package and its subclasses, instances come from newBuilder().
         */
        protected Builder() { }

        @Nonnull
        private Builder fromParcel(final Parcel parcel) {
            mTitleId = parcel.readString();
            mTitle = parcel.readString();
            mSeriesTitle = Optional.fromNullable(parcel.readString());
            mEpisodeNumber = ParcelableUtils.readOptionalNonnegativeInt(parcel);
            mSeasonNumber = ParcelableUtils.readOptionalNonnegativeInt(parcel);
            mSeasonTitleId = Optional.fromNullable(parcel.readString());
            mDescription = parcel.readString();
            mSynopsis = Optional.fromNullable(parcel.readString());
            mOffersString = Optional.<CharSequence>fromNullable(TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel));
            mContentType = ContentType.lookup(parcel.readString());
            mRegulatoryRating = Optional.fromNullable(parcel.readString());
            mAmazonMaturityRating = Optional.fromNullable(parcel.readString());
            mRawImageUrl = parcel.readString();
            // The class loader lets the parcel locate the TitleImageUrls creator. Passing null
            // would fall back to the framework loader, which may not see application classes.
            mTitleImageUrls = parcel.readParcelable(TitleImageUrls.class.getClassLoader());
            mHeroImageUrl = parcel.readString();
            mIsAdultContent = parcel.readInt() == 1;
            mAmazonAverageRating = parcel.readDouble();
            mAmazonRatingsCount = parcel.readInt();
            mImdbRating = parcel.readDouble();
            // Read into a mutable list; the immutable default cannot take new elements.
            final List<String> starringCast = new ArrayList<>(mStarringCast);
            parcel.readStringList(starringCast);
            mStarringCast = ImmutableList.copyOf(starringCast);
            mShowHdEmblem = parcel.readInt() == 1;
            mShowPrimeEmblem = parcel.readInt() == 1;
            mHasSubtitles = parcel.readInt() == 1;
            mHasXray = parcel.readInt() == 1;
            mHasServerSideDescription = parcel.readInt() == 1;
            mAnalytics = ParcelUtils.readImmutableMap(parcel, String.class, String.class);
            mCascadeAnalytics = ParcelUtils.readImmutableMap(parcel, String.class, String.class);
            mSeasonTitle = Optional.fromNullable(parcel.readString());
            mSeasonHeroImageUrl = Optional.fromNullable(parcel.readString());
            // Returns the builder so CREATOR can chain build() directly.
            return self();
        }

        /**
         * @param asin Identifier that uniquely identifies a title.
         * @return Same builder instance
         */
        @JsonProperty("id")
        @Nonnull
        public T setAsin(@Nonnull final String asin) {
            // Bound to the JSON key id. Only null is rejected here, while an empty string passes
            // and fails later in build().
            mTitleId = Preconditions.checkNotNull(asin, "asin");
            return self();
        }

        @JsonProperty("title")
        @Nonnull
        public T setTitle(@Nonnull final String title) {
            mTitle = Preconditions.checkNotNull(title, "title");
            return self();
        }

        @JsonProperty("seriesTitle")
        @Nonnull
        public T setSeriesTitle(@Nonnull final Optional<String> seriesTitle) {
            mSeriesTitle = Preconditions.checkNotNull(seriesTitle, "seriesTitle");
            return self();
        }

        @JsonProperty("episodeNumber")
        @Nonnull
        public T setEpisodeNumber(@Nonnull final Optional<Integer> episodeNumber) {
            mEpisodeNumber = Preconditions.checkNotNull(episodeNumber, "episodeNumber");
            return self();
        }

        @JsonProperty("seasonNumber")
        @Nonnull
        public T setSeasonNumber(@Nonnull final Optional<Integer> seasonNumber) {
            mSeasonNumber = Preconditions.checkNotNull(seasonNumber, "seasonNumber");
            return self();
        }

        @JsonProperty("seasonTitleId")
        @Nonnull
        public T setSeasonTitleId(@Nonnull final Optional<String> seasonTitleId) {
            mSeasonTitleId = Preconditions.checkNotNull(seasonTitleId, "seasonTitleId");
            return self();
        }

        @JsonProperty("seasonTitle")
        @Nonnull
        public T setSeasonTitle(@Nonnull final Optional<String> seasonTitle) {
            mSeasonTitle = Preconditions.checkNotNull(seasonTitle, "seasonTitle");
            return self();
        }

        /**
         * Bound to the JSON key accessibilityDescription, not description.
         */
        @JsonProperty("accessibilityDescription")
        @Nonnull
        public T setDescription(@Nonnull final String description) {
            mDescription = Preconditions.checkNotNull(description, "description");
            return self();
        }

        @JsonProperty("synopsis")
        @Nonnull
        public T setSynopsis(@Nonnull final Optional<String> synopsis) {
            mSynopsis = Preconditions.checkNotNull(synopsis, "synopsis");
            return self();
        }

        @Nonnull
        public T setOffersString(@Nonnull final Optional<CharSequence> offersString) {
            mOffersString = Preconditions.checkNotNull(offersString, "offersString");
            return self();
        }

        @JsonProperty("contentType")
        @Nonnull
        public T setContentType(@Nonnull final ContentType contentType) {
            mContentType = Preconditions.checkNotNull(contentType, "contentType");
            return self();
        }

        @JsonProperty("regulatoryRating")
        @Nonnull
        public T setRegulatoryRating(@Nonnull final Optional<String> regulatoryRating) {
            mRegulatoryRating = Preconditions.checkNotNull(regulatoryRating, "regulatoryRating");
            return self();
        }

        /**
         * The JSON key publicReleaseDate fills what the model exposes as
         * getReleaseDateEpochMillis.
         */
        @JsonProperty("publicReleaseDate")
        @Nonnull
        public T setPublicReleaseDate(@Nonnull final Optional<Long> publicReleaseDate) {
            mPublicReleaseDate = Preconditions.checkNotNull(publicReleaseDate, "publicReleaseDate");
            return self();
        }

        /**
         * Bound to the JSON key runtimeMillis.
         */
        @JsonProperty("runtimeMillis")
        @Nonnull
        public T setTitleLengthMillis(@Nonnull final Optional<Long> titleLengthMillis) {
            mTitleLengthMillis = Preconditions.checkNotNull(titleLengthMillis, "titleLengthMillis");
            return self();
        }

        @JsonProperty("amazonMaturityRating")
        @Nonnull
        public T setAmazonMaturityRating(@Nonnull final Optional<String> amazonMaturityRating) {
            mAmazonMaturityRating = Preconditions.checkNotNull(amazonMaturityRating, "amazonMaturityRating");
            return self();
        }

        /**
         * We are deprecating this for {@link TitleImageUrls}.
         */
        @JsonProperty("rawImageUrl")
        @Nonnull
        public T setRawImageUrl(@Nullable final String rawImageUrl) {
            // Accepts null. An empty string is stored here but makes build() throw.
            mRawImageUrl = rawImageUrl;
            return self();
        }

        /**
         * Accepts a set of raw image urls, represented by the {@link TitleImageUrls} type.
         *
         * @param titleImageUrls A represenation of a set of image urls (non null setter).
         */
        @JsonProperty("titleImageUrls")
        @Nonnull
        public T setTitleImageUrls(@Nonnull final TitleImageUrls titleImageUrls) {
            // When set, this takes priority over the raw URL in the constructor.
            mTitleImageUrls = Preconditions.checkNotNull(titleImageUrls, "titleImageUrls");
            return self();
        }

        /**
         * We are deprecating this for {@link TitleImageUrls}.
         */
        @JsonProperty("heroImageUrl")
        @Nonnull
        public T setHeroImageUrl(@Nullable final String heroImageUrl) {
            mHeroImageUrl = heroImageUrl;
            return self();
        }

        @JsonProperty("seasonHeroImageUrl")
        @Nonnull
        public T setSeasonHeroImageUrl(@Nullable final String seasonHeroImageUrl) {
            // Wraps the nullable string, so null becomes absent.
            mSeasonHeroImageUrl = Optional.fromNullable(seasonHeroImageUrl);
            return self();
        }

        @JsonProperty("isAdultContent")
        @Nonnull
        public T setIsAdultContent(final boolean isAdultContent) {
            mIsAdultContent = isAdultContent;
            return self();
        }

        /**
         * @param averageRating A non-negative, real-valued rating.
         * @return Same builder instance
         */
        @JsonProperty("amazonAverageRating")
        @Nonnull
        public T setAmazonAverageRating(@Nonnegative final double averageRating) {
            // The stored value is what Preconditions2.checkNonNegative returns, so the -1 marker
            // reaches this field through the builder default or a parcel rather than through this
            // setter.
            mAmazonAverageRating = Preconditions2.checkNonNegative(averageRating, "averageRating");
            return self();
        }

        /**
         * @param ratingsCount A non-negative integer representing the number of Amazon ratings this title has.
         * @return Same builder instance
         */
        @JsonProperty("amazonRatingsCount")
        @Nonnull
        public T setAmazonRatingsCount(@Nonnegative final int ratingsCount) {
            // Same non-negative check as the average rating, and like it the -1 default comes only
            // from the builder field initialiser or a parcel.
            mAmazonRatingsCount = Preconditions2.checkNonNegative(ratingsCount, "ratingsCount");
            return self();
        }

        /**
         * @param imdbRating IMDB rating, or -1 if there is none.
         * @return Same builder instance
         */
        @Nonnull
        public T setImdbRating(final double imdbRating) {
            // No range check, so -1 can be passed explicitly to mean none.
            mImdbRating = imdbRating;
            return self();
        }

        @JsonProperty("starringCast")
        @Nonnull
        public T setStarringCast(@Nonnull final ImmutableList<String> starringCast) {
            // Unlike the other checks, this one gives no message, so a null causes a
            // NullPointerException without a field name.
            mStarringCast = Preconditions.checkNotNull(starringCast);
            return self();
        }

        @Nonnull
        public T setShowHdEmblem(final boolean showHdEmblem) {
            mShowHdEmblem = showHdEmblem;
            return self();
        }

        @JsonProperty("showPrimeEmblem")
        @Nonnull
        public T setShowPrimeEmblem(final boolean showPrimeEmblem) {
            mShowPrimeEmblem = showPrimeEmblem;
            return self();
        }

        @JsonProperty("hasSubtitles")
        @Nonnull
        public T setHasSubtitles(final boolean hasSubtitles) {
            mHasSubtitles = hasSubtitles;
            return self();
        }

        @JsonProperty("hasXray")
        @Nonnull
        public T setHasXray(final boolean hasXray) {
            mHasXray = hasXray;
            return self();
        }

        @JsonProperty("hasServerSideDescription")
        @Nonnull
        public T setHasServerSideDescription(final boolean hasServerSideDescription) {
            mHasServerSideDescription = hasServerSideDescription;
            return self();
        }

        @Nonnull
        public T setAnalytics(@Nonnull final ImmutableMap<String, String> analytics) {
            mAnalytics = Preconditions.checkNotNull(analytics, "analytics");
            return self();
        }

        @Nonnull
        public T setCascadeAnalytics(@Nonnull final ImmutableMap<String, String> cascadeAnalytics) {
            mCascadeAnalytics = Preconditions.checkNotNull(cascadeAnalytics, "cascadeAnalytics");
            return self();
        }

        @JsonProperty("entityType")
        @Nonnull
        public T setEntityType(@Nonnull final Optional<String> entityType) {
            mEntityType = Preconditions.checkNotNull(entityType, "entityType");
            return self();
        }

        @Nonnull
        public T setPlaybackMetadata(@Nonnull final Optional<PlaybackMetadata> playbackMetadata) {
            mPlaybackMetadata = Preconditions.checkNotNull(playbackMetadata, "playbackMetadata");
            return self();
        }

        @Nonnull
        public T setIsPlayable(final boolean isPlayable) {
            mIsPlayable = isPlayable;
            return self();
        }

        @Nonnull
        public T setUserEntitlementMetadata(@Nonnull final Optional<UserEntitlementMetadata> userEntitlementMetadata) {
            mUserEntitlementMetadata = Preconditions.checkNotNull(userEntitlementMetadata, "userEntitlementMetadata");
            return self();
        }

        @JsonProperty("removeAction")
        public T setRemoveAction(@Nonnull final Optional<RemoveAction> removeAction) {
            mRemoveAction = Preconditions.checkNotNull(removeAction, "removeAction");
            return self();
        }

        /**
         * @return A non-null instance of {@link CoverArtTitleModel} that wraps this {@link Builder}'s attributes.
         */
        @Nonnull
        public CoverArtTitleModel build() {
            // Can be called more than once. Each call makes a new model from the current builder
            // state, and that model holds the same immutable list and map objects the builder
            // holds.
            return new CoverArtTitleModel(this);
        }

        @Nonnull
        protected final T self() {
            // Unchecked cast to T, which matches the actual builder only when a subclass names
            // itself as T, as in class Sub extends Builder<Sub>.
            return (T) this;
        }
    }
}
