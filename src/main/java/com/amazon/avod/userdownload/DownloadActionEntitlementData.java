/*
 * Maps an entitlement type string to a UserDownloadType and derives an optional expiry from it.
 * Purchases get no expiry, while rental, prime, free, third-party subscription and kids types use
 * the window end as their expiry. Any other type is rejected with DownloadActionException. The
 * parcel form carries the type's persistence name and the expiry, and equality and hashing
 * consider the expiry only for rentals.
 */
package com.amazon.avod.userdownload;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to determine the expiry of a downloaded video. For example,
 * a purchase does not have an {@code expiryInMs}.
 */
public class DownloadActionEntitlementData implements Parcelable, Serializable {
    private final UserDownloadType mUserDownloadType;
    private final Optional<Long> mExpiryInMs;


    /**
     * The type must be resolved before checkRequirements runs, because that method asserts it is
     * set. Example: a rental with windowEnd 1000 gets an expiry of 1000, while a purchase with
     * windowEnd 1000 gets an absent expiry and the value is dropped.
     */
    public DownloadActionEntitlementData (@Nonnull final String entitlementTypeStr,
                                          @Nullable final Long windowEnd) throws DownloadActionException {
        mUserDownloadType = UserDownloadType.fromDetailPageATFServiceResponse(
                Preconditions.checkNotNull(entitlementTypeStr, "entitlementType"));

        checkRequirements(windowEnd);

        if (UserDownloadType.isPurchase(mUserDownloadType)) {
            mExpiryInMs = Optional.absent();
        } else if (UserDownloadType.isRental(mUserDownloadType)
                || UserDownloadType.isPrime(mUserDownloadType)
                || UserDownloadType.isFree(mUserDownloadType)
                || UserDownloadType.is3PSub(mUserDownloadType)
                || UserDownloadType.isAmazonForKids(mUserDownloadType)) {
            mExpiryInMs = Optional.of(windowEnd);
        } else {
            // Reached by types that match none of the checks; checkRequirements lets those through
            // silently, so this branch is where they fail.
            throw new DownloadActionException("Unknown content type");
        }
    }

    @Nonnull
    public UserDownloadType getEntitlementType() {
        return mUserDownloadType;
    }

    @Nonnull
    public Optional<Long> getExpiryInMs() {
        return mExpiryInMs;
    }



    /**
     * Throws only for the expiring types when windowEnd is null; purchases and unrecognized types
     * return without error.
     */
    private void checkRequirements(@Nullable final  Long windowEnd) throws DownloadActionException {
        Preconditions.checkNotNull(mUserDownloadType, "set mUserDownloadType before calling");
        if (UserDownloadType.isPurchase(mUserDownloadType)) {
            // a purchase has no expiry, so no windowEnd is needed
            return;
        } else if (UserDownloadType.isRental(mUserDownloadType)
            || UserDownloadType.isPrime(mUserDownloadType)
            || UserDownloadType.isFree(mUserDownloadType)
            || UserDownloadType.is3PSub(mUserDownloadType)
            || UserDownloadType.isAmazonForKids(mUserDownloadType)) {
            if (windowEnd == null) {
                throw new DownloadActionException(String.format(
                        "%s entitlement data missing windowEnd",
                        mUserDownloadType.getPersistenceName()
                ));
            }
        }
    }

    //********************
    // PARCELABLE INTERFACE
    //********************
    @Override
    @Nonnegative
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // The type is sent as its persistence name and restored with fromPersistenceName, so those
        // two mappings must stay inverse.
        out.writeString(mUserDownloadType.getPersistenceName());
        // writeValue accepts null, so an absent expiry round-trips back to absent.
        out.writeValue(mExpiryInMs.orNull());
    }

    public static final Parcelable.Creator<DownloadActionEntitlementData> CREATOR =
            new Parcelable.Creator<DownloadActionEntitlementData>() {
                @Override
                public DownloadActionEntitlementData createFromParcel(final Parcel in) {
                    return new DownloadActionEntitlementData(in);
                }

                @Override
                public DownloadActionEntitlementData[] newArray(@Nonnegative final int size) {
                    Preconditions2.checkNonNegative(size, "size");
                    return new DownloadActionEntitlementData[size];
                }
            };

    /**
     * Takes the state as written; no requirement checks run on this path.
     */
    private DownloadActionEntitlementData(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");
        mUserDownloadType = UserDownloadType.fromPersistenceName(in.readString());
        mExpiryInMs = Optional.fromNullable((Long) in.readValue(Long.class.getClassLoader()));
    }

    @Override
    public int hashCode() {
        // The expiry enters the hash only for RENTAL, matching equals, so objects that compare
        // equal still hash alike.
        return mUserDownloadType == UserDownloadType.RENTAL
                ? Objects.hashCode(mExpiryInMs, mUserDownloadType)
                : Objects.hashCode(mUserDownloadType);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DownloadActionEntitlementData)) {
            return false;
        }

        final DownloadActionEntitlementData that = (DownloadActionEntitlementData) obj;
        // When this object is not a rental, only the types are compared, so two prime entitlements
        // with different expiries are equal. For RENTAL the expiries must match too.
        return (this.mUserDownloadType != UserDownloadType.RENTAL
                || Objects.equal(this.mExpiryInMs, that.mExpiryInMs))
                && Objects.equal(this.mUserDownloadType, that.mUserDownloadType);
    }
}
