package com.amazon.avod.contentrestriction;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.core.constants.RestrictionType;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Class which encapsulates the current restrictions in place on a given asset.
 * <p>
 * Also includes the playback and purchase pin lengths where provided.
 */
public class Restrictions implements Parcelable, Serializable {
    /** The value returned if "pinLength" is not present in a Restriction.
     *  This is used by the UI to select a default PIN code length.
     */
    public static final int NO_PIN_LENGTH_PROVIDED = 0;

    /**
     * Represents no restrictions.
     */
    public static final Restrictions NO_RESTRICTIONS = new Restrictions(
            RestrictionType.NONE,
            RestrictionType.NONE,
            RestrictionType.NONE,
            RestrictionType.NONE,
            NO_PIN_LENGTH_PROVIDED,
            NO_PIN_LENGTH_PROVIDED);

    /**
     * Represents all undetermined restrictions as a result of failures.
     */
    public static final Restrictions UNDETERMINED_RESTRICTIONS = new Restrictions(
            RestrictionType.UNDETERMINED,
            RestrictionType.UNDETERMINED,
            RestrictionType.UNDETERMINED,
            RestrictionType.UNDETERMINED,
            NO_PIN_LENGTH_PROVIDED,
            NO_PIN_LENGTH_PROVIDED);

    /**
     * Represents that playback restrictions are bypassed because the PIN was previously validated.
     */
    public static final Restrictions  BYPASS_RESTRICTIONS = new Restrictions(
        RestrictionType.BYPASS_PIN_PREVIOUSLY_VALIDATED,
        RestrictionType.NONE,
        RestrictionType.NONE,
        RestrictionType.NONE,
        NO_PIN_LENGTH_PROVIDED,
        NO_PIN_LENGTH_PROVIDED);

    /**
     * Never null after either constructor. The parcel constructor takes values from
     * RestrictionType.values(), which holds no nulls. Deserialized copies of the shared constants
     * are new instances, so compare with equals rather than ==.
     */
    private final RestrictionType mPlaybackRestriction;
    private final RestrictionType mPurchaseRestriction;
    private final RestrictionType mDetailsPageRestriction;
    private final RestrictionType mContentDiscoveryRestriction;
    private final int mPlaybackPinLength;
    private final int mPurchasePinLength;

    /**
     * Package-private, so code outside this package gets instances from RestrictionsBuilder, a
     * parcel or the constants.
     */
    Restrictions(@Nonnull final RestrictionType playbackRestriction,
                 @Nonnull final RestrictionType purchaseRestriction,
                 @Nonnull final RestrictionType detailsPageRestriction,
                 @Nonnull final RestrictionType contentDiscoveryRestriction,
                 final int playbackPinLength,
                 final int purchasePinLength) {
        mPlaybackRestriction = Preconditions.checkNotNull(playbackRestriction, "playbackRestriction");
        mPurchaseRestriction = Preconditions.checkNotNull(purchaseRestriction, "purchaseRestriction");
        mDetailsPageRestriction = Preconditions.checkNotNull(detailsPageRestriction, "detailsPageRestriction");
        mContentDiscoveryRestriction = Preconditions.checkNotNull(contentDiscoveryRestriction, "contentDiscoveryRestriction");
        // Pin lengths are stored unchecked. NO_PIN_LENGTH_PROVIDED (0) means none was given, and
        // negative values are kept as-is.
        mPlaybackPinLength = playbackPinLength;
        mPurchasePinLength = purchasePinLength;
    }

    /** Get the restriction that might need to be enforced for an purchase operation. */
    @Nonnull
    public RestrictionType getPurchaseRestriction() {
        return mPurchaseRestriction;
    }

    /** Get the restriction that might need to be enforced for an playback operation. */
    @Nonnull
    public RestrictionType getPlaybackRestriction() {
        return mPlaybackRestriction;
    }

    /** Get the restriction for the details page to display. */
    @Nonnull
    public RestrictionType getDetailsPageRestriction() {
        return mDetailsPageRestriction;
    }

    @Nonnull
    public RestrictionType getContentDiscoveryRestriction() {
        return mContentDiscoveryRestriction;
    }

    /** Get the pin length required to purchase this asset. */
    public int getPurchasePinLength() {
        return mPurchasePinLength;
    }

    /** Get the pin length required to playback this asset. */
    public int getPlaybackPinLength() {
        return mPlaybackPinLength;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Enums are written as ordinals, so the reading side must use the same RestrictionType
        // constant order. The six writes must stay in the same order as the reads in the parcel
        // constructor.
        out.writeInt(mPlaybackRestriction.ordinal());
        out.writeInt(mPurchaseRestriction.ordinal());
        out.writeInt(mDetailsPageRestriction.ordinal());
        out.writeInt(mContentDiscoveryRestriction.ordinal());
        out.writeInt(mPlaybackPinLength);
        out.writeInt(mPurchasePinLength);
    }

    public static final Parcelable.Creator<Restrictions> CREATOR = new Parcelable.Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(Parcel in) {
            return new Restrictions(in);
        }

        @Override
        public Restrictions[] newArray(int size) {
            return new Restrictions[size];
        }
    };

    private Restrictions(final Parcel in) {
        RestrictionType[] restrictionTypes = RestrictionType.values();
        // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException. Fields are read
        // in exactly the order writeToParcel wrote them.
        mPlaybackRestriction = restrictionTypes[in.readInt()];
        mPurchaseRestriction = restrictionTypes[in.readInt()];
        mDetailsPageRestriction = restrictionTypes[in.readInt()];
        mContentDiscoveryRestriction = restrictionTypes[in.readInt()];
        mPlaybackPinLength = in.readInt();
        mPurchasePinLength = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Restrictions)) {
            return false;
        }

        final Restrictions rhs = (Restrictions) o;
        return Objects.equal(mPlaybackRestriction, rhs.mPlaybackRestriction) &&
                 Objects.equal(mPurchaseRestriction, rhs.mPurchaseRestriction) &&
                 Objects.equal(mDetailsPageRestriction, rhs.mDetailsPageRestriction) &&
                 Objects.equal(mContentDiscoveryRestriction, rhs.mContentDiscoveryRestriction) &&
                 Objects.equal(mPlaybackPinLength, rhs.mPlaybackPinLength) &&
                 Objects.equal(mPurchasePinLength, rhs.mPurchasePinLength);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the six fields that equals compares, keeping the two consistent.
        return Objects.hashCode(mPlaybackRestriction,
                                mPurchaseRestriction,
                                mDetailsPageRestriction,
                                mContentDiscoveryRestriction,
                                mPlaybackPinLength,
                                mPurchasePinLength);
    }
}
