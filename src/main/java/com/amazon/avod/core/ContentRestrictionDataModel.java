/*
 * Holds the per-title data used for parental controls gating: title id, purchase and playback
 * restrictions, optional regulatory and maturity ratings, and a client creation time. Instances
 * come only from the nested Builder, which is either set field by field or filled from a title
 * card by buildFromTitleCard. That method returns absent whenever the card lacks a V1 title, a V1
 * catalog fragment or restrictions. Construction requires a non-empty title id, and equality and
 * hashing ignore the creation time.
 */
package com.amazon.avod.core;

import com.amazon.atv.title.Title;
import com.amazon.atv.title.v1.TitleV1;
import com.amazon.atv.title.v1.fragment.catalog.v1.CatalogFragmentV1;
import com.amazon.avod.contentrestriction.Restrictions;
import com.amazon.avod.contentrestriction.RestrictionsParser;
import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class encapsulates the data needed by the client to ensure parental controls
 * gating.
 *
 */
public class ContentRestrictionDataModel implements Serializable {
    private final String mTitleId;
    private final Restrictions mRestrictions;
    private final Optional<String> mRegulatoryRating;
    private final Optional<String> mAmazonMaturityRating;
    /**
     * Epoch milliseconds from System.currentTimeMillis when built from a title card; otherwise
     * whatever the caller set, or -1 if it was never set.
     */
    private final long mClientCreationTime;

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Builder for {@link ContentRestrictionDataModel}.
     */
    public static class Builder {
        private static final long NO_TIME_SET = -1L;

        private String mRegulatoryRating;
        private String mAmazonMaturityRating;
        private String mTitleId;
        /**
         * Used when setRestrictions is never called, so a model built field by field still has
         * restrictions to answer the purchase and playback getters.
         */
        private Restrictions mRestrictions = Restrictions.UNDETERMINED_RESTRICTIONS;
        private long mClientCreationTime = NO_TIME_SET;
        /**
         * Null here, so an unset rating becomes Optional.absent in the built model.
         */
        private static final String NO_RATING = null;

        private final RestrictionsParser mRestrictionsParser;

        private Builder() {
            // Supplies a fresh RestrictionsParser; the package constructor lets a different parser
            // be passed in.
            this(new RestrictionsParser());
        }

        /* package */ Builder(@Nonnull final RestrictionsParser restrictionsParser) {
            this.mRestrictionsParser = Preconditions.checkNotNull(restrictionsParser, "restrictionsParser");

            this.mRegulatoryRating = NO_RATING;
            this.mAmazonMaturityRating = NO_RATING;
        }

        public Builder setTitleId(final String titleId) {
            this.mTitleId = titleId;
            return this;
        }

        public Builder setRestrictions(@Nonnull final Restrictions restrictions) {
            this.mRestrictions = Preconditions.checkNotNull(restrictions, "restrictions");
            return this;
        }

        public Builder setAmazonMaturityRating(@Nullable final String amazonMaturityRating) {
            this.mAmazonMaturityRating = amazonMaturityRating;
            return this;
        }

        public Builder setRegulatoryRating(@Nullable final String regulatoryRating) {
            this.mRegulatoryRating = regulatoryRating;
            return this;
        }

        public Builder setClientCreationTime(final long clientCreationTime) {
            this.mClientCreationTime = clientCreationTime;
            return this;
        }

        public ContentRestrictionDataModel build() {
            return new ContentRestrictionDataModel(this);
        }

        public Optional<ContentRestrictionDataModel> buildFromTitleCard(@Nonnull final Optional<Title> titleCardOptional) {
            return buildFromTitleCard(titleCardOptional, Optional.<Restrictions>absent());
        }

        public Optional<ContentRestrictionDataModel> buildFromTitleCard(@Nonnull final Optional<Title> titleCardOptional,
                                                                        @Nonnull final Optional<Restrictions> restrictionsOptional) {

            // Only the Optional wrapper must be non-null; an absent title yields an absent result
            // rather than an exception.
            Preconditions.checkNotNull(titleCardOptional, "title");

            if (!titleCardOptional.isPresent() || false == titleCardOptional.get() instanceof TitleV1) {
                return Optional.absent();
            }

            final TitleV1 titleCard = (TitleV1)(titleCardOptional.get());

            // Requires both a present catalog and the V1 fragment type, because the title id and
            // ratings are read from CatalogFragmentV1 fields.
            if (false == titleCard.catalog.isPresent() || !(titleCard.catalog.get() instanceof CatalogFragmentV1)) {
                return Optional.absent();
            }
            final CatalogFragmentV1 catalog = (CatalogFragmentV1)titleCard.catalog.get();

            // Restrictions passed in by the caller win; only when they are absent are restrictions
            // parsed from the title's playback data.
            final Optional<Restrictions> restrictionsOptionalToUse;
            if (restrictionsOptional.isPresent()) {
                restrictionsOptionalToUse = restrictionsOptional;
            } else {
                restrictionsOptionalToUse = mRestrictionsParser.parse(titleCard.playback);
            }

            // If neither source yields restrictions, nothing is built, so a model from this path
            // never falls back to UNDETERMINED_RESTRICTIONS.
            if (!restrictionsOptionalToUse.isPresent()) {
                return Optional.absent();
            }

            // Writes the values into this builder's own fields before building, so the builder
            // keeps them afterwards; build still throws IllegalArgumentException if catalog.id is
            // null or empty.
            return Optional.of(setTitleId(catalog.id)
                    .setRestrictions(restrictionsOptionalToUse.get())
                    .setRegulatoryRating(catalog.regulatoryRating.orNull())
                    .setAmazonMaturityRating(catalog.amazonMaturityRating.orNull())
                    .setClientCreationTime(System.currentTimeMillis())
                    .build());
        }
    }

    private ContentRestrictionDataModel(final Builder builder) {
        // Rejects a missing or empty title id with an IllegalArgumentException, for example when a
        // Builder is used without setTitleId.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(builder.mTitleId), "TitleId cannot be null or empty");
        mTitleId = builder.mTitleId;
        mRestrictions = builder.mRestrictions;
        mRegulatoryRating = Optional.fromNullable(builder.mRegulatoryRating);
        mAmazonMaturityRating = Optional.fromNullable(builder.mAmazonMaturityRating);
        mClientCreationTime = builder.mClientCreationTime;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public RestrictionType getPurchaseRestriction() {
        return mRestrictions.getPurchaseRestriction();
    }

    @Nonnull
    public RestrictionType getPlaybackRestriction() {
        return mRestrictions.getPlaybackRestriction();
    }

    public int getPurchasePinLength() {
        return mRestrictions.getPurchasePinLength();
    }

    public int getPlaybackPinLength() {
        return mRestrictions.getPlaybackPinLength();
    }

    @Nonnull
    public Optional<String> getAmazonMaturityRating() {
        return mAmazonMaturityRating;
    }

    @Nonnull
    public Optional<String> getRegulatoryRating() {
        return mRegulatoryRating;
    }

    public long getClientCreationTime() {
        return mClientCreationTime;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof ContentRestrictionDataModel)) {
            return false;
        }

        final ContentRestrictionDataModel that = (ContentRestrictionDataModel)obj;

        // Client creation time is left out, so two models for the same title and restrictions
        // built at different times compare equal.
        return Objects.equal(that.mTitleId, this.mTitleId)
                && Objects.equal(that.mRestrictions, this.mRestrictions)
                && Objects.equal(that.mRegulatoryRating, this.mRegulatoryRating)
                && Objects.equal(that.mAmazonMaturityRating, this.mAmazonMaturityRating);

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal models get equal hash codes.
        return Objects.hashCode(
                mTitleId,
                mRestrictions,
                mRegulatoryRating,
                mAmazonMaturityRating);
    }

    @Override
    public String toString() {
        // Shows only the title id and regulatory rating; restrictions and maturity rating are left
        // out of the string.
        return MoreObjects.toStringHelper(this)
                .add("titleId", getTitleId())
                .add("regulatoryRating", getRegulatoryRating())
                .toString();
    }
}
