package com.amazon.avod.userdownload.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents a specific offer ID for a title.
 * This contains an Offer ID value and also the Offer Type to which it is associated.
 */
public class OfferId {
    // A flag for parameters that mark an OfferId as the preferred Offer Id for the download.
    public static final boolean IS_PREFERRED_ID = true;

    private final String mOfferId;
    private final String mOfferType;
    private final String mOfferFormat;
    private final boolean mIsPreferredId;

    /**
     * All three strings must be non-null. The preferred flag is stored but plays no part in
     * equality.
     */
    public OfferId(@Nonnull final String offerId, @Nonnull final String offerType,
            @Nonnull final String offerFormat, final boolean isPreferredId) {
        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mOfferFormat = Preconditions.checkNotNull(offerFormat, "offerFormats");
        mIsPreferredId = isPreferredId;
    }

    @Nonnull
    public String getOfferId() {
        return mOfferId;
    }

    @Nonnull
    public String getOfferType() {
        return mOfferType;
    }

    @Nonnull
    public String getOfferFormat() {
        return mOfferFormat;
    }

    public boolean isPreferredId() {
        return mIsPreferredId;
    }

    // It is possible for the same Offer ID to map to multiple Offer Type.
    // We need equals and hashCode to only compare Offer ID.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof OfferId)) {
            return false;
        }

        final OfferId offerId = (OfferId) o;
        // Only the offer ID is compared. OfferIds ("A", "TVOD", ...) and ("A", "SVOD", ...) are
        // therefore equal, and a set or multimap keeps only one of them.
        return mOfferId.equals(offerId.mOfferId);
    }

    @Override
    public int hashCode() {
        // Must hash only the offer ID to stay consistent with equals.
        return mOfferId.hashCode();
    }
}
