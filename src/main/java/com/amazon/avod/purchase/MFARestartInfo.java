package com.amazon.avod.purchase;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Container object to hold on to data if the user is required to undergo an MFA
 * challenge.
 */
public class MFARestartInfo implements Parcelable {
    
    private final String mTitleId;
    private final String mOfferId;
    private final String mOrderToken;
    private final long mPurchaseId;
    private final boolean mIsInAppMFASupported;
    
    /**
     * @param titleId ASIN of the title that is being purchased.
     * @param offerId offerId of the title that is being purchased.
     * @param orderToken order token of the purchase.
     * @param purchaseId for the purchase.
     * @param isInAppMFASupported flag indicating whether the endpoint handling the purchase supports in-app MFA.
     */
    public MFARestartInfo(@Nonnull final String titleId, @Nonnull final String offerId, @Nonnull final String orderToken,
            @Nonnegative final long purchaseId, boolean isInAppMFASupported) {
        mTitleId = Preconditions.checkNotNull(titleId, "titleId");
        mOfferId = Preconditions.checkNotNull(offerId, "offerId");
        mOrderToken = Preconditions.checkNotNull(orderToken, "orderToken");
        // Zero is accepted. Only values below zero are rejected.
        mPurchaseId = Preconditions2.checkNonNegative(purchaseId, "purchaseId");
        mIsInAppMFASupported = isInAppMFASupported;
    }

    @Nonnull
    public String getTitleId() {
        return mTitleId;
    }

    @Nonnull
    public String getOfferId() {
        return mOfferId;
    }
    
    @Nonnull
    public String getOrderToken() {
        return mOrderToken;
    }
    
    @Nonnegative
    public long getPurchaseId() {
        return mPurchaseId;
    }

    public boolean isInAppMFASupported() { return mIsInAppMFASupported; }

    @Override
    public int describeContents() {
        // The parcel holds only strings, a long and a byte, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel. The fields carry no
        // tags, so reordering either side silently swaps values between the three strings.
        dest.writeString(mTitleId);
        dest.writeString(mOfferId);
        dest.writeString(mOrderToken);
        dest.writeLong(mPurchaseId);
        // Stored as 1 or 0 and read back in createFromParcel as byte != 0.
        dest.writeByte((byte) (mIsInAppMFASupported ? 1 : 0));
    }

    private static class ParcelableCreator implements Parcelable.Creator<MFARestartInfo> {
        @Nonnull
        public MFARestartInfo createFromParcel(Parcel in) {
            // The arguments are read in the same order they were written. Because the constructor
            // runs its checks, a null string or a negative purchase id in the parcel throws
            // instead of producing an instance.
            return new MFARestartInfo(in.readString(), in.readString(), in.readString(), in.readLong(), in.readByte() != 0);
        }

        @Nonnull
        public MFARestartInfo[] newArray(int size) {
            return new MFARestartInfo[size];
        }
    }

    public static final Parcelable.Creator<MFARestartInfo> CREATOR = new ParcelableCreator();
}
