package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * An immutable class for summary information about all customer reviews for an item.
 *
 * Currently, this only holds information that is directly applicable to the 5-star overall rating, so this
 * **will not support** a reviewable item that gets reviewed on other criteria.
 */
public class CustomerReviewSummary implements Parcelable, Serializable {

    /**
     * Star ratings run from 1 to 5 inclusive. The parcel format writes one count for each of these
     * five ratings.
     */
    public static final int MIN_STAR_RATING = 1;
    public static final int MAX_STAR_RATING = 5;

    private final int mTotalReviewCount;
    private final double mAvgOverallRating;
    private final ImmutableMap<Integer, Integer> mReviewCountMap;

    private CustomerReviewSummary(@Nonnull final Builder builder) {
        mTotalReviewCount = builder.mTotalReviewCount;
        mAvgOverallRating = builder.mAverageOverallRating;
        mReviewCountMap = builder.mReviewCountMap;
    }

    public @Nonnegative int getTotalReviewCount() {
        return mTotalReviewCount;
    }

    public @Nonnegative double getAvgOverallRating() {
        return mAvgOverallRating;
    }

    /**
     * @param rating a number between 1-5
     * @return the number of customer reviews for the given rating
     */
    public @Nonnegative int getReviewCountForRating(final int rating) {
        // Returns 0 for a rating with no histogram entry or a negative count. For example, the
        // histogram {5: 10} gives 0 for rating 3.
        final Integer reviewCount = mReviewCountMap.get(rating);
        if (reviewCount == null || reviewCount < 0) {
            DLog.errorf("Invalid rating (so returning review count of 0); " +
                    "this summary does not support a rating of %s", rating);
            return 0;
        }
        return reviewCount;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CustomerReviewSummary)) {
            return false;
        }

        final CustomerReviewSummary that = (CustomerReviewSummary) obj;
        // Objects.equal boxes the average into a Double. Equality therefore follows Double.equals,
        // where NaN equals NaN and 0.0 differs from -0.0.
        return Objects.equal(this.mTotalReviewCount, that.mTotalReviewCount)
                && Objects.equal(this.mAvgOverallRating, that.mAvgOverallRating)
                && Objects.equal(this.mReviewCountMap, that.mReviewCountMap);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTotalReviewCount, mAvgOverallRating, mReviewCountMap);
    }

    public static class ParcelableCreator implements Parcelable.Creator<CustomerReviewSummary> {
        @Override
        public CustomerReviewSummary createFromParcel(@Nonnull final Parcel in) {
            // Reads average, total, then the counts for ratings 1 to 5. This must mirror
            // writeToParcel exactly.
            final double avgRating = in.readDouble();
            final int totalReviewCount = in.readInt();
            final ImmutableMap.Builder<Integer, Integer> reviewCountBuilder = ImmutableMap.builder();

            // The rebuilt histogram always holds exactly the keys 1 to 5. Entries outside that
            // range do not survive parceling.
            for (int rating = MIN_STAR_RATING; rating <= MAX_STAR_RATING; rating++) {
                reviewCountBuilder.put(rating, in.readInt());
            }

            // Going through the Builder re-applies the non-negative total check and the clamping
            // of the average.
            return new Builder()
                    .setTotalReviewCount(totalReviewCount)
                    .setAverageOverallRating(avgRating)
                    .setStarCountHistogram(Optional.<Map<Integer, Integer>>of(reviewCountBuilder.build()))
                    .build();
        }

        @Override
        public CustomerReviewSummary[] newArray(final int size) {
            return new CustomerReviewSummary[size];
        }
    }

    /**
     * Required field implementation for Parcelable interface.
     */
    public static final Parcelable.Creator<CustomerReviewSummary> CREATOR = new ParcelableCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@Nonnull final Parcel out, final int flags) {
        out.writeDouble(mAvgOverallRating);
        out.writeInt(mTotalReviewCount);

        // Writes five ints in rating order 1 to 5, the order createFromParcel expects.
        for (int rating = MIN_STAR_RATING; rating <= MAX_STAR_RATING; rating++) {
            final Integer reviewCount = mReviewCountMap.get(rating);
            out.writeInt(reviewCount == null ? 0 : reviewCount);
        }
    }

    /**
     * @return Builder instance for accumulating customer review summary stats
     */
    public static @Nonnull Builder builder() {
        return new Builder();
    }

    /**
     * Use this class to instantiate a CustomerReviewSummary.
     */
    public static class Builder {

        private int mTotalReviewCount = 0;
        private double mAverageOverallRating = 0;
        private ImmutableMap<Integer, Integer> mReviewCountMap = ImmutableMap.of();

        /**
         * @param totalReviewCount Total review count for this reviewable item
         * @return Builder object for chaining calls
         */
        public @Nonnull Builder setTotalReviewCount(@Nonnegative final int totalReviewCount) {
            Preconditions2.checkNonNegative(totalReviewCount, "totalReviewCount");
            mTotalReviewCount = totalReviewCount;
            return this;
        }

        /**
         * @param averageOverallRating Average overall rating for this reviewable item from all the
         * Customer Reviews; clamped to the star rating range
         * @return Builder object for chaining calls
         */
        public @Nonnull Builder setAverageOverallRating(final double averageOverallRating) {
            // Clamps to [1, 5]. For example, 0.4 becomes 1.0, 7.2 becomes 5.0, and 3.6 stays 3.6.
            if (averageOverallRating < MIN_STAR_RATING) {
                mAverageOverallRating = MIN_STAR_RATING;
            } else if (averageOverallRating > MAX_STAR_RATING) {
                mAverageOverallRating = MAX_STAR_RATING;
            } else {
                mAverageOverallRating = averageOverallRating;
            }
            return this;
        }

        /**
         * @param histogram a histogram for the number of reviews for each star rating
         *                  (i.e. the number of five star reviews) that represent all or a
         *                  subset of the reviews returned
         * @return Builder object for chaining calls
         */
        public @Nonnull Builder setStarCountHistogram(@Nonnull final Optional<Map<Integer, Integer>> histogram) {
            Preconditions.checkNotNull(histogram, "histogram");

            // Copies the map, so later changes to the caller's map do not leak in. An absent
            // histogram becomes an empty map, which makes every rating lookup return 0.
            mReviewCountMap = histogram.isPresent() ? ImmutableMap.copyOf(histogram.get()) : ImmutableMap.<Integer, Integer>of();
            return this;
        }

        public @Nonnull CustomerReviewSummary build() {
            return new CustomerReviewSummary(this);
        }
    }
}
