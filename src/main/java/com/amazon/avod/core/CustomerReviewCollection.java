package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Encapsulates a collection of Customer Reviews and a URL fragment or other metadata to access more reviews.
 * This class can be instantiated by the {@link Builder} class.
 */
public class CustomerReviewCollection implements Iterable<CustomerReview>, Parcelable, Serializable {

    /**
     * Held as an ImmutableList, so neither getCustomerReviews nor iterator lets callers change the
     * reviews.
     */
    private final ImmutableList<CustomerReview> mCustomerReviews;
    private final Optional<CustomerReviewSummary> mCustomerReviewSummary;
    private final Optional<String> mMoreReviewsUrlFragment;

    /**
     * Both Optionals must be non-null; absent means there is no summary or no fragment.
     */
    private CustomerReviewCollection(@Nonnull final ImmutableList<CustomerReview> customerReviews,
                                     @Nonnull final Optional<CustomerReviewSummary> customerReviewSummary,
                                     @Nonnull final Optional<String> moreReviewsUrlFragment) {
        mCustomerReviews = customerReviews;
        mCustomerReviewSummary = Preconditions.checkNotNull(customerReviewSummary, "customerReviewSummary");
        mMoreReviewsUrlFragment = Preconditions.checkNotNull(moreReviewsUrlFragment, "moreReviewsUrlFragment");
    }

    private CustomerReviewCollection(@Nonnull final Builder builder) {
        // copyOf takes a snapshot of the builder's list, so later builder calls do not change a
        // collection that is already built.
        this(ImmutableList.copyOf(builder.mCustomerReviews),
            builder.mCustomerReviewSummary,
            builder.mMoreReviewsUrlFragment);
    }

    public @Nonnull Optional<String> getMoreReviewsUrlFragment() {
        return mMoreReviewsUrlFragment;
    }

    /**
     * @return All {@link CustomerReview}s for this reviewable item.
     */
    public @Nonnull ImmutableList<CustomerReview> getCustomerReviews() {
        return mCustomerReviews;
    }

    /**
     * @return The summary of customer review information for this reviewable item.
     */
    public @Nonnull Optional<CustomerReviewSummary> getCustomerReviewSummary() {
        return mCustomerReviewSummary;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CustomerReviewCollection)) {
            return false;
        }

        final CustomerReviewCollection that = (CustomerReviewCollection) obj;
        // Compares the same three fields that hashCode uses; keep the two in step when adding a
        // field.
        return Objects.equal(this.mMoreReviewsUrlFragment, that.mMoreReviewsUrlFragment)
                && Objects.equal(this.mCustomerReviews, that.mCustomerReviews)
                && Objects.equal(this.mCustomerReviewSummary, that.mCustomerReviewSummary);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mMoreReviewsUrlFragment, mCustomerReviews, mCustomerReviewSummary);
    }

    public static class ParcelableCreator implements Parcelable.Creator<CustomerReviewCollection> {
        @Override
        public CustomerReviewCollection createFromParcel(@Nonnull final Parcel in) {
            // Read in the same order as writeToParcel writes
            final Optional<String> moreReviewsUrlFragment = Optional.fromNullable(in.readString());
            // readParcelableArray returns Parcelable[]. The typed copy below fails with
            // ArrayStoreException if any element is not a CustomerReview.
            final Parcelable[] parcelables = in.readParcelableArray(CustomerReview.class.getClassLoader());
            final ImmutableList<CustomerReview> customerReviews = ImmutableList.copyOf(
                    Arrays.copyOf(parcelables, parcelables.length, CustomerReview[].class));
            // writeToParcel writes null for an absent summary, so a null read here becomes absent
            // again.
            final Optional<CustomerReviewSummary> customerReviewSummary =
                    Optional.fromNullable((CustomerReviewSummary) in.readParcelable(CustomerReviewSummary.class.getClassLoader()));

            return new CustomerReviewCollection(customerReviews, customerReviewSummary, moreReviewsUrlFragment);
        }

        @Override
        public CustomerReviewCollection[] newArray(final int size) {
            return new CustomerReviewCollection[size];
        }
    }

    /**
     * Required field implementation for Parcelable interface.
     */
    public static final Parcelable.Creator<CustomerReviewCollection> CREATOR = new ParcelableCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        // Write order is fragment, review array, summary. createFromParcel reads in exactly this
        // order, so change both together. An absent fragment is written as null and read back as
        // absent.
        out.writeString(mMoreReviewsUrlFragment.orNull());
        out.writeParcelableArray(mCustomerReviews.toArray(new CustomerReview[mCustomerReviews.size()]), 0);
        out.writeParcelable(mCustomerReviewSummary.orNull(), 0);
    }

    @Override
    public Iterator<CustomerReview> iterator() {
        // The returned iterator rejects remove() with UnsupportedOperationException.
        return Collections.unmodifiableCollection(mCustomerReviews).iterator();
    }

    /**
     * Use this class to instantiate a CustomerReviewCollection.
     */
    public static class Builder {

        /**
         * If setCustomerReviews is never called, build() produces a collection with no reviews
         * rather than failing.
         */
        private List<CustomerReview> mCustomerReviews = Lists.newLinkedList();
        private Optional<CustomerReviewSummary> mCustomerReviewSummary = Optional.absent();
        private Optional<String> mMoreReviewsUrlFragment = Optional.absent();

        /**
         * @param customerReviews list of single item's customer reviews
         */
        public @Nonnull Builder setCustomerReviews(@Nonnull final ImmutableList<CustomerReview> customerReviews) {
            mCustomerReviews = Preconditions.checkNotNull(customerReviews, "customerReviews");
            return this;
        }

        /**
         * @param customerReviewSummary Summary of information about all or some of the Customer Reviews
         * for this reviewable item
         */
        public @Nonnull Builder setCustomerReviewSummary(@Nonnull final Optional<CustomerReviewSummary> customerReviewSummary) {
            mCustomerReviewSummary = Preconditions.checkNotNull(customerReviewSummary);
            return this;
        }

        /**
         * Remind to set this if the customer reviews returned are incomplete, i.e. the customer reviews for
         * this reviewable item is greater than the ones returned
         * @param moreReviewsUrlFragment URL fragment for accessing more reviews
         */
        public @Nonnull Builder setMoreReviewsUrlFragment(
                @Nonnull final Optional<String> moreReviewsUrlFragment) {
            mMoreReviewsUrlFragment = Preconditions.checkNotNull(moreReviewsUrlFragment, "moreReviewsUrlFragment");
            return this;
        }

        public @Nonnull CustomerReviewCollection build() {
            return new CustomerReviewCollection(this);
        }
    }
}
