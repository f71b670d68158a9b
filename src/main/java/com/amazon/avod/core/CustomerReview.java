/*
 * Holds one customer review as an immutable value with vote counts, submission time, rating,
 * title, text and author details. It can be built from a JSON object, using a default for each
 * missing key, or from an Android Parcel written by writeToParcel. It can also be built through
 * the Builder, which sets only votes, rating, date, title, text and display name. The same ten
 * fields drive equals, hashCode and the parcel layout, so a field added to one must be added to
 * all.
 */
package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.util.MarkupUtils;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.json.JSONObject;

/** An immutable POJO representing all of the data for a single customer review.
 */
public class CustomerReview implements Parcelable, Serializable {
    public static final String DEFAULT_TITLE = "";
    public static final String DEFAULT_TEXT = "";
    public static final String DEFAULT_AUTHOR_DISPLAY_NAME = "";
    public static final String DEFAULT_AUTHOR_NAME = "";
    public static final String DEFAULT_AUTHOR_LOCATION = "";
    public static final String DEFAULT_WRITTEN_LANGUAGE_CODE = "";
    public static final int DEFAULT_NUM_HELPFUL_VOTES = 0;
    public static final int DEFAULT_NUM_TOTAL_VOTES = 0;
    /**
     * Rating stored when the JSON lacks overallRating or setOverallRating is never called, so an
     * unrated review reads as 4.0 rather than 0.
     */
    public static final double DEFAULT_OVERALL_RATING = 4.0;
    public static final long DEFAULT_SUBMITTED_DATE_IN_MILLIS = 0L;

    private final int mNumHelpfulVotes;
    private final int mNumTotalVotes;
    private final long mSubmittedDateInMillis;
    private final double mReviewRating;
    private final String mTitle;
    private final String mText;
    private final String mAuthorDisplayName;
    private final String mAuthorName;
    private final String mAuthorLocation;
    private final String mWrittenLanguageCode;

    /**
     * Reads each field with the opt getters, so a missing key yields the matching DEFAULT_
     * constant instead of a JSONException; numbers are not range checked on this path, unlike in
     * the Builder.
     */
    public CustomerReview(final JSONObject jsonObject) {
        this.mNumHelpfulVotes = jsonObject.optInt("helpfulVotes", DEFAULT_NUM_HELPFUL_VOTES);
        this.mNumTotalVotes = jsonObject.optInt("totalVotes", DEFAULT_NUM_TOTAL_VOTES);
        // Taken as milliseconds since epoch, as getSubmittedDateInMillis documents, and 0 when
        // absent.
        this.mSubmittedDateInMillis = jsonObject.optLong("submittedDate", DEFAULT_SUBMITTED_DATE_IN_MILLIS);
        this.mReviewRating = jsonObject.optDouble("overallRating", DEFAULT_OVERALL_RATING);

        // strip markup tags from text
        this.mTitle = MarkupUtils.format(jsonObject.optString("title", DEFAULT_TITLE));
        this.mText = MarkupUtils.format(jsonObject.optString("text", DEFAULT_TEXT));

        // The display name is formatted like the title and text, but the author name, location and
        // language code below are stored as received.
        this.mAuthorDisplayName = MarkupUtils.format(jsonObject.optString("authorDisplayName", DEFAULT_AUTHOR_DISPLAY_NAME));
        this.mAuthorName = jsonObject.optString("authorName", DEFAULT_AUTHOR_NAME);

        this.mAuthorLocation = jsonObject.optString("authorLocation", DEFAULT_AUTHOR_LOCATION);
        this.mWrittenLanguageCode = jsonObject.optString("writtenLanguageCode", DEFAULT_WRITTEN_LANGUAGE_CODE);
    }

    private CustomerReview(@Nonnull final Builder builder){
        this.mNumHelpfulVotes = builder.mNumHelpfulVotes;
        this.mNumTotalVotes = builder.mNumTotalVotes;
        this.mSubmittedDateInMillis = builder.mSubmittedDate;
        this.mReviewRating = builder.mOverallRating;
        this.mTitle = builder.mTitle;
        this.mText = builder.mText;
        this.mAuthorDisplayName = builder.mAuthorDisplayName;

        // The Builder has no setters for these three, so a built review always has an empty author
        // name, location and language code.
        this.mAuthorName = DEFAULT_AUTHOR_NAME;
        this.mAuthorLocation = DEFAULT_AUTHOR_LOCATION;
        this.mWrittenLanguageCode = DEFAULT_WRITTEN_LANGUAGE_CODE;
    }

    /** Get the number of users who found this review as helpful.
     * @return How helpful this review is
     */
    public int getNumHelpfulVotes() {
        return this.mNumHelpfulVotes;
    }

    /** Get the total number of users who voted for or against it.
     * @return The total number of votes on this review.
     */
    public int getNumTotalVotes() {
        return this.mNumTotalVotes;
    }

    /** Get the date the review was submitted.
     * @return Milliseconds since epoch.
     */
    public long getSubmittedDateInMillis() {
        return this.mSubmittedDateInMillis;
    }

    /** Get the title of the review
     * @return The review title
     */
    public String getTitle() {
        return this.mTitle;
    }

    /** Get the text of the review
     * @return The review's text body
     */
    public String getText() {
        return this.mText;
    }

    /** Get the readable name of the author, for display.
     * @return The reviewer's display name
     */
    public String getAuthorDisplayName() {
        return this.mAuthorDisplayName;
    }

    /** Get the author name of the review.
     * @return The name of the reviewer
     */
    public String getAuthorName() {
        return this.mAuthorName;
    }

    /** Get the Author location if provided.
     * @return the reviewer's location
     */
    public String getAuthorLocation() {
        return this.mAuthorLocation;
    }

    /**
     * Get the language code representing the written language
     * by the reviewer.
     * @return the reviewer's written language code
     */
    public String getWrittenLanguageCode() {
        return this.mWrittenLanguageCode;
    }

    /** Get the score that the review author assigned the title.
     * @return The review author's review rating
     */
    public double getReviewRating() {
        return this.mReviewRating;
    }

    /** Compare this object to another.
     * @param obj The object to compare.
     * @return Whether this object is equal to the object provided.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof CustomerReview)) {
            return false;
        }

        final CustomerReview other = (CustomerReview)obj;
        // Objects.equal boxes the primitives, so the rating is compared with Double.equals: NaN
        // equals NaN, while 0.0 and -0.0 differ. hashCode boxes the same way, so equal reviews get
        // equal hashes.
        return Objects.equal(this.mNumHelpfulVotes, other.mNumHelpfulVotes)
                && Objects.equal(this.mNumTotalVotes, other.mNumTotalVotes)
                && Objects.equal(this.mSubmittedDateInMillis, other.mSubmittedDateInMillis)
                && Objects.equal(this.mReviewRating, other.mReviewRating)
                && Objects.equal(this.mTitle, other.mTitle)
                && Objects.equal(this.mText, other.mText)
                && Objects.equal(this.mAuthorDisplayName, other.mAuthorDisplayName)
                && Objects.equal(this.mAuthorName, other.mAuthorName)
                && Objects.equal(this.mAuthorLocation, other.mAuthorLocation)
                && Objects.equal(this.mWrittenLanguageCode, other.mWrittenLanguageCode);
    }

    /** Hash code derived from every stored field.
     * @return The hashcode.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.mNumHelpfulVotes,
                this.mNumTotalVotes,
                this.mSubmittedDateInMillis,
                this.mReviewRating,
                this.mTitle,
                this.mText,
                this.mAuthorDisplayName,
                this.mAuthorName,
                this.mAuthorLocation,
                this.mWrittenLanguageCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Writes the two ints, the long, six strings and then the rating last. The Parcel
        // constructor reads in exactly this order, so any change here must be mirrored there, or
        // fields shift into each other.
        dest.writeInt(this.mNumHelpfulVotes);
        dest.writeInt(this.mNumTotalVotes);
        dest.writeLong(this.mSubmittedDateInMillis);
        dest.writeString(this.mTitle);
        dest.writeString(this.mText);
        dest.writeString(this.mAuthorDisplayName);
        dest.writeString(this.mAuthorName);
        dest.writeString(this.mAuthorLocation);
        dest.writeString(this.mWrittenLanguageCode);
        dest.writeDouble(this.mReviewRating);
    }

    /**
     * Android uses this static CREATOR to rebuild reviews from a Parcel; it delegates to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<CustomerReview> CREATOR  =
            new Parcelable.Creator<CustomerReview>() {
                @Override
                public CustomerReview createFromParcel(final Parcel in) {
                    return new CustomerReview(in);
                }

                @Override
                public CustomerReview[] newArray(final int size) {
                    // Returns an array of nulls of the given size, as Parcelable.Creator requires.
                    return new CustomerReview[size];
                }
            };

    /**
     * Reads the values back in writeToParcel's order; for example, the rating comes last as a
     * double even though it is declared fourth. Strings from the parcel are stored as written,
     * with no markup formatting applied again.
     */
    public CustomerReview(final Parcel in) {
        this.mNumHelpfulVotes = in.readInt();
        this.mNumTotalVotes = in.readInt();
        this.mSubmittedDateInMillis = in.readLong();
        this.mTitle = in.readString();
        this.mText = in.readString();
        this.mAuthorDisplayName = in.readString();
        this.mAuthorName = in.readString();
        this.mAuthorLocation = in.readString();
        this.mWrittenLanguageCode = in.readString();
        this.mReviewRating = in.readDouble();
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields start at the same DEFAULT_ constants as the JSON path, so an empty builder gives a
     * review with no votes, date 0, rating 4.0 and empty text fields.
     */
    public static class Builder {
        private int mNumHelpfulVotes = DEFAULT_NUM_HELPFUL_VOTES;
        private int mNumTotalVotes = DEFAULT_NUM_TOTAL_VOTES;
        private String mAuthorDisplayName = DEFAULT_AUTHOR_DISPLAY_NAME;
        private double mOverallRating = DEFAULT_OVERALL_RATING;
        private long mSubmittedDate = DEFAULT_SUBMITTED_DATE_IN_MILLIS;
        private String mTitle = DEFAULT_TITLE;
        private String mText = DEFAULT_TEXT;

        @Nonnull
        public Builder setNumHelpfulVotes(@Nonnegative final int numHelpfulVotes) {
            // Each numeric setter passes its value through Preconditions2.checkNonNegative;
            // nothing here ties helpful votes to total votes.
            this.mNumHelpfulVotes = Preconditions2.checkNonNegative(numHelpfulVotes, "numHelpfulVotes");
            return this;
        }

        @Nonnull
        public Builder setNumTotalVotes(@Nonnegative final int numTotalVotes) {
            this.mNumTotalVotes = Preconditions2.checkNonNegative(numTotalVotes, "numTotalVotes");
            return this;
        }

        @Nonnull
        public Builder setAuthorDisplayName(@Nonnull final String authorDisplayName) {
            // String setters reject null through Preconditions.checkNotNull, so a built review
            // never holds a null title, text or display name.
            this.mAuthorDisplayName = Preconditions.checkNotNull(authorDisplayName, "authorDisplayName");
            return this;
        }

        @Nonnull
        public Builder setOverallRating(@Nonnegative final double overallRating) {
            // Only a non-negative check applies to the rating; no upper bound is enforced here.
            this.mOverallRating = Preconditions2.checkNonNegative(overallRating, "overallRating");
            return this;
        }

        @Nonnull
        public Builder setSubmittedDate(@Nonnegative final long submittedDate) {
            this.mSubmittedDate = Preconditions2.checkNonNegative(submittedDate, "submittedDate");
            return this;
        }

        @Nonnull
        public Builder setTitle(@Nonnull final String title) {
            this.mTitle = Preconditions.checkNotNull(title, "title");
            return this;
        }

        @Nonnull
        public Builder setText(@Nonnull final String text) {
            this.mText = Preconditions.checkNotNull(text, "text");
            return this;
        }

        @Nonnull
        public CustomerReview build() {
            // The private constructor fills the remaining three author fields with their defaults.
            return new CustomerReview(this);
        }
    }
}
