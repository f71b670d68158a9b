/*
 * Holds the values needed to process an offer for one title: episode and season numbers, content
 * type, ASIN, title, a content restriction data model and a supplier of restriction wrappers. An
 * instance can be built from every value directly or from a cover art title model. The cover art
 * constructor pulls values out of the model and delegates to the full constructor, so both paths
 * run the same null checks. All fields are final and never reassigned, and each getter hands back
 * the stored value or reference as is.
 */
package com.amazon.avod.purchase;

import com.amazon.avod.core.ContentRestrictionDataModel;
import com.amazon.avod.core.ContentRestrictionWrapper;
import com.amazon.avod.core.CoverArtTitleModel;
import com.amazon.avod.core.constants.ContentType;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Metadata we may need for offer processing.
 */
public class OfferMetadata {
    /**
     * Episode number taken from the cover art model, or 0 when the model had none.
     */
    private final int mEpisodeNumber;

    /**
     * Season number, with the same default of 0 when absent.
     */
    private final int mSeasonNumber;
    @Nonnull
    private final ContentType mContentType;

    @Nonnull
    private final String mAsin;

    @Nonnull
    private final String mTitle;

    @Nonnull
    private final ContentRestrictionDataModel mContentRestrictionDataModel;

    /**
     * Kept as a supplier, so the wrapper is only produced when some caller invokes get(); this
     * class never calls it.
     */
    @Nonnull
    private final Supplier<ContentRestrictionWrapper> mModelSupplier;

    /**
     * Creates an {@code OfferMetadata} from the given cover art title model. If its
     * season/episode number is not present, this defaults to {@literal 0}.
     */
    public OfferMetadata(@Nonnull final CoverArtTitleModel coverArtTitleModel,
                         @Nonnull final ContentRestrictionDataModel contentRestrictionDataModel,
                         @Nonnull final Supplier<ContentRestrictionWrapper> modelSupplier) {
        // Optional.or(0) turns an absent episode or season number into 0, so a model with no
        // episode number yields episode 0. The remaining values are passed on unchecked here and
        // are null-checked in the delegated constructor.
        this(coverArtTitleModel.getEpisodeNumber().or(0),
             coverArtTitleModel.getSeasonNumber().or(0),
             coverArtTitleModel.getContentType(),
             coverArtTitleModel.getAsin(),
             coverArtTitleModel.getTitle(),
             contentRestrictionDataModel,
             modelSupplier);
    }

    /**
     * Constructs an offer metadata from all input values.
     */
    public OfferMetadata(final int episodeNumber, final int seasonNumber, @Nonnull final ContentType type,
            @Nonnull final String asin, @Nonnull final String title,
            @Nonnull final ContentRestrictionDataModel contentRestrictionDataModel,
            @Nonnull Supplier<ContentRestrictionWrapper> modelSupplier) {
        // Episode and season numbers are stored as given, with no range check, so negative values
        // are accepted.
        mEpisodeNumber = episodeNumber;
        mSeasonNumber = seasonNumber;
        // Each reference is checked before it is stored, so a null throws NullPointerException
        // whose message is the parameter name, such as "asin", and no half-built instance is
        // returned.
        mContentType = Preconditions.checkNotNull(type, "contentType");
        mAsin = Preconditions.checkNotNull(asin, "asin");
        mTitle = Preconditions.checkNotNull(title, "title");
        mContentRestrictionDataModel = Preconditions.checkNotNull(contentRestrictionDataModel, "contentRestrictionDataModel");
        mModelSupplier = Preconditions.checkNotNull(modelSupplier, "modelSupplier");
    }

    public int getEpisodeNumber() {
        return mEpisodeNumber;
    }

    public int getSeasonNumber() {
        return mSeasonNumber;
    }

    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    @Nonnull
    public String getTitleAsin() {
        return mAsin;
    }

    @Nonnull
    public String getTitle() {
        return mTitle;
    }

    @Nonnull
    public ContentRestrictionDataModel getContentRestrictionDataModel() {
        return mContentRestrictionDataModel;
    }

    /**
     * Returns the supplier itself, not a wrapper produced by it; each caller decides when to call
     * get().
     */
    @Nonnull
    public Supplier<ContentRestrictionWrapper> getModelSupplier() {
        return mModelSupplier;
    }
}
