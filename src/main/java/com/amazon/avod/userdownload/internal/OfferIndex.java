package com.amazon.avod.userdownload.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * The offers of one title (movie, episode, season or series) together with the title's master
 * asin, under which they are stored: one offer row per offer, all pointing at the title row.
 */
class OfferIndex {
    final ImmutableSet<OfferId> mOffers;
    final String mTitleId;

    OfferIndex(@Nonnull final ImmutableSet<OfferId> offers, @Nonnull final String titleId) {
        mOffers = Preconditions.checkNotNull(offers, "offers");
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
    }

    @Override
    public String toString() {
        return String.format("OfferIndex(title=%s, offers=%s)", mTitleId, mOffers);
    }
}
