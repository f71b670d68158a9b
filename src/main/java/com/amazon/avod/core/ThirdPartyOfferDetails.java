package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Represents a third party offer and the details that can be used to render it in a list of
 * offers view. The details are {@link Parcelable} so they can be passed between Activities.
 */
public class ThirdPartyOfferDetails implements Parcelable {
    /**
     * Non-negative when built through the public Builder. The parcel path reads the value back
     * without re-checking it.
     */
    public final int mSortKey;
    public final String mOfferId;
    public final String mDisplayName;
    public final Optional<String> mDescription;

    private ThirdPartyOfferDetails(final Builder builder) {
        mSortKey = builder.mSortKey;
        mOfferId = builder.mOfferId;
        mDisplayName = builder.mDisplayName;
        mDescription = builder.mDescription;
    }


    // ============================================================
    // Parcelable methods
    // ============================================================
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Write order must match Builder(Parcel): sort key, offer id, display name, description.
        out.writeInt(mSortKey);
        out.writeString(mOfferId);
        out.writeString(mDisplayName);
        // An absent description is written as null and restored with Optional.fromNullable.
        out.writeString(mDescription.orNull());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** {@link Parcelable.Creator} implementation */
    public static final Parcelable.Creator<ThirdPartyOfferDetails> CREATOR =
                    new Parcelable.Creator<ThirdPartyOfferDetails>() {

                        @Override
                        public ThirdPartyOfferDetails createFromParcel(final Parcel in) {
                            return new ThirdPartyOfferDetails.Builder(in).build();
                        }

                        @Override
                        public ThirdPartyOfferDetails[] newArray(final int size) {
                            return new ThirdPartyOfferDetails[size];
                        }
                    };

    /**
     *  Construct an immutable {@link ThirdPartyOfferDetails} object using the provided parameters.
     */
    public static class Builder {
        private final int mSortKey;
        private final String mOfferId;
        private final String mDisplayName;
        private Optional<String> mDescription = Optional.<String>absent();

        public Builder(@Nonnegative final int sortKey, @Nonnull final String offerId, @Nonnull final String displayName) {
            // Rejects negative sort keys such as -1; 0 is allowed.
            mSortKey = Preconditions2.checkNonNegative(sortKey, "sortKey");
            mOfferId = Preconditions.checkNotNull(offerId, "offerId");
            mDisplayName = Preconditions.checkNotNull(displayName, "displayName");
        }

        /**
         * Optionally sets the description.
         * @param description The description to display.
         * @return a reference to the current builder instance.
         */
        public Builder setDescription(@Nonnull final Optional<String> description) {
            // The default is absent; passing Optional.absent() clears a description set earlier.
            this.mDescription = description;
            return this;
        }

        /**
         @return Create an instance of {@link ThirdPartyOfferDetails}.
         */
        public ThirdPartyOfferDetails build() {
            return new ThirdPartyOfferDetails(this);
        }

        /**
         * Mirrors the write order of writeToParcel. None of the public constructor's precondition
         * checks are applied to these values.
         */
        private Builder(final Parcel in) {
            mSortKey = in.readInt();
            mOfferId = in.readString();
            mDisplayName = in.readString();

            final String description = in.readString();
            mDescription = Optional.fromNullable(description);
        }
    }
}
