/*
 * Collects the four restriction types and two PIN lengths one setter at a time and turns them into
 * an immutable Restrictions with build(). Each setter overwrites its field, so when a value is set
 * more than once the last call wins. A builder left untouched builds a value equal to
 * Restrictions.NO_RESTRICTIONS, because the defaults match that constant field for field.
 */
package com.amazon.avod.contentrestriction;

import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public class RestrictionsBuilder {
    /**
     * Defaults of NONE and NO_PIN_LENGTH_PROVIDED (0) mean that any aspect no setter touches comes
     * out unrestricted and with no PIN length.
     */
    private RestrictionType mPlaybackRestriction = RestrictionType.NONE;
    private RestrictionType mPurchaseRestriction = RestrictionType.NONE;
    private RestrictionType mDetailsPageRestriction = RestrictionType.NONE;
    private RestrictionType mContentDiscoveryRestriction = RestrictionType.NONE;
    private int mPlaybackPinLength = Restrictions.NO_PIN_LENGTH_PROVIDED;
    private int mPurchasePinLength = Restrictions.NO_PIN_LENGTH_PROVIDED;

    public RestrictionsBuilder setPlaybackRestriction(@Nonnull final RestrictionType playbackRestriction) {
        // A null type is rejected here, at the point it is set, rather than later inside the
        // Restrictions constructor.
        mPlaybackRestriction = Preconditions.checkNotNull(playbackRestriction, "playbackRestriction");
        return this;
    }

    public RestrictionsBuilder setPurchaseRestriction(@Nonnull final RestrictionType purchaseRestriction) {
        mPurchaseRestriction = Preconditions.checkNotNull(purchaseRestriction, "purchaseRestriction");
        return this;
    }

    public RestrictionsBuilder setContentDiscoveryRestriction(@Nonnull final RestrictionType contentDiscoveryRestriction) {
        mContentDiscoveryRestriction = Preconditions.checkNotNull(contentDiscoveryRestriction, "contentDiscoveryRestriction");
        return this;
    }

    public RestrictionsBuilder setDetailsPageRestriction(@Nonnull final RestrictionType detailsPageRestriction) {
        mDetailsPageRestriction = Preconditions.checkNotNull(detailsPageRestriction, "detailsPageRestriction");
        return this;
    }

    public RestrictionsBuilder setPlaybackPinLength(final int playbackPinLength) {
        // PIN lengths are stored as given, with no range check; 0 means no length was provided.
        mPlaybackPinLength = playbackPinLength;
        return this;
    }

    public RestrictionsBuilder setPurchasePinLength(final int purchasePinLength) {
        mPurchasePinLength = purchasePinLength;
        return this;
    }

    public Restrictions build() {
        // The builder can be reused after this call, since later setters change only the builder
        // and not a Restrictions it has already built.
        return new Restrictions(mPlaybackRestriction, mPurchaseRestriction, mDetailsPageRestriction,
                mContentDiscoveryRestriction, mPlaybackPinLength, mPurchasePinLength);
    }
}
