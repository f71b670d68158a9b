/*
 * Builds an immutable record of whether a download right is available, together with its
 * entitlement data and, when the right is unavailable, the reason for failure. The Builder
 * collects every field as optional, and build() runs the private constructor, which validates the
 * fields and throws DownloadActionException when a required one is missing. The Parcelable code
 * writes and reads the same three fields in a fixed order. equals and hashCode both cover all
 * three fields.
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
 * Encapsulates a DownloadAction.
 * <p> An action may be a download right being available, or not. </p>
 * <ul>
 *     <li><strong>Download Right Not Available</strong></li>
 *     <li>Need to know the specific failure key reason, and the strings</li>
 *     <li>Use a builder to verify all the required fields are present.</li>
 *     <li><strong>Download Right Available</strong></li>
 *     <li>Need to know the {@link DownloadActionEntitlementData}</li>
 *     <ul>
 *         <li>For purchase, the expiry is absent/null</li>
 *         <li>For other entitlement types, the expiry is the windowEnd</li>
 *     </ul>
 * </ul>
 */
public class DownloadAction implements Parcelable, Serializable {
    private final boolean mIsDownloadRightAvailable;
    private final DownloadActionEntitlementData mEntitlementData;
    /**
     * For instances made by the Builder, this is present exactly when the download right is not
     * available; on the parcel path it is present whenever a failure object was written.
     */
    private final Optional<DownloadActionFailureData> mFailureData;

    /**
     * Validates in a fixed order, the availability flag first and then the entitlement type, and
     * throws before any later step runs. The entitlement constructor can also throw, for example
     * when a non-purchase type has no window end.
     */
    private DownloadAction(@Nonnull final Builder builder) throws DownloadActionException {
        if (!builder.mIsDownloadRightAvailable.isPresent()) {
            throw new DownloadActionException("isDownloadRightAvailable cannot be absent");
        }

        mIsDownloadRightAvailable = builder.mIsDownloadRightAvailable.get();

        if (!builder.mPredictedOfferTypeFromEntitlement.isPresent()) {
            throw new DownloadActionException("entitlement type cannot be absent");
        }

        mEntitlementData = new DownloadActionEntitlementData(
                builder.mPredictedOfferTypeFromEntitlement.get(),
                builder.mWindowEnd.orNull());

        // With no right available, all three failure strings are mandatory: absent ones are passed
        // on as null and DownloadActionFailureData throws. With a right available, any failure
        // strings set on the builder are ignored.
        if (!isDownloadRightAvailable()) {
            mFailureData = Optional.of(new DownloadActionFailureData(builder.mFailure.orNull(),
                    builder.mFailureMessageHeader.orNull(),
                    builder.mFailureMessageBody.orNull()));
        } else {
            mFailureData = Optional.absent();
        }
    }

    public boolean isDownloadRightAvailable() {
        return mIsDownloadRightAvailable;
    }

    @Nonnull
    public DownloadActionEntitlementData getEntitlementData() {
        return mEntitlementData;
    }

    @Nonnull
    public Optional<DownloadActionFailureData> getFailureData() {
        return mFailureData;
    }

    /**
     * Mutable and not checked until build(). Every setter accepts null, which resets that field to
     * absent, so a later null call overrides an earlier value.
     */
    public static class Builder {
        private Optional<Boolean> mIsDownloadRightAvailable = Optional.absent();
        private Optional<String> mFailure = Optional.absent();
        private Optional<String> mFailureMessageBody = Optional.absent();
        private Optional<String> mFailureMessageHeader = Optional.absent();
        private Optional<String> mPredictedOfferTypeFromEntitlement = Optional.absent();
        private Optional<Long> mWindowEnd = Optional.absent();

        public Builder() {
        }

        @Nonnull
        public Builder setIsDownloadRightAvailable(@Nullable final Boolean isDownloadRightAvailable) {
            mIsDownloadRightAvailable = Optional.fromNullable(isDownloadRightAvailable);
            return this;
        }


        @Nonnull
        public Builder setFailure(@Nullable final String failureKey) {
            mFailure = Optional.fromNullable(failureKey);
            return this;
        }

        @Nonnull
        public Builder setFailureMessageBody(@Nullable final String failureBody) {
            mFailureMessageBody = Optional.fromNullable(failureBody);
            return this;
        }

        @Nonnull
        public Builder setFailureMessageHeader(@Nullable final String failureHeader) {
            mFailureMessageHeader = Optional.fromNullable(failureHeader);
            return this;
        }

        @Nonnull
        public Builder setPredictedOfferTypeFromEntitlement(
                @Nullable final String predictedOfferTypeFromEntitlement) {
            mPredictedOfferTypeFromEntitlement = Optional.fromNullable(predictedOfferTypeFromEntitlement);
            return this;
        }

        @Nonnull
        public Builder setWindowEnd(@Nullable final Long windowEnd) {
            mWindowEnd = Optional.fromNullable(windowEnd);
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current state, so one builder can
         * produce several actions.
         */
        @Nonnull
        public DownloadAction build() throws DownloadActionException {
            return new DownloadAction(this);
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
        Preconditions.checkNotNull(out, "out");

        // The boolean is written as an int, 1 for true and 0 for false; the parcel constructor
        // treats only 1 as true.
        out.writeInt(mIsDownloadRightAvailable ? 1 : 0);
        out.writeParcelable(mEntitlementData, 0);
        // An absent failure is written as a null parcelable, which reads back as null and becomes
        // Optional.absent().
        out.writeParcelable(mFailureData.orNull(), 0);
    }

    public static final Parcelable.Creator<DownloadAction> CREATOR =
            new Parcelable.Creator<DownloadAction>() {
                @Override
                public DownloadAction createFromParcel(final Parcel in) {
                    return new DownloadAction(in);
                }

                @Override
                public DownloadAction[] newArray(@Nonnegative final int size) {
                    Preconditions2.checkNonNegative(size, "size");
                    return new DownloadAction[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; the Builder's checks are not
     * repeated on this path.
     */
    private DownloadAction(@Nonnull final Parcel in) {
        Preconditions.checkNotNull(in, "in");

        mIsDownloadRightAvailable = in.readInt() == 1;
        mEntitlementData = in.readParcelable(DownloadActionEntitlementData.class.getClassLoader());
        mFailureData = Optional.fromNullable(in.readParcelable(DownloadActionFailureData.class.getClassLoader()));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal actions hash alike.
        return Objects.hashCode(mIsDownloadRightAvailable, mEntitlementData, mFailureData);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DownloadAction)) {
            return false;
        }
        final DownloadAction that = (DownloadAction) o;
        return (Objects.equal(mIsDownloadRightAvailable, that.mIsDownloadRightAvailable)) &&
                Objects.equal(mEntitlementData, that.mEntitlementData) && Objects.equal(mFailureData, that.mFailureData);
    }

}
