package com.amazon.avod.identity;

import com.amazon.avod.config.internal.AppStartupConfigResponse;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Encapsulates the custom data related to the video region, such as VideoCountryOfRecord and AVMarketplace,
 * retrieved in an {@link AppStartupConfigResponse}.
 */
public class VideoRegion implements Serializable {
    /**
     * Static utility method. Gets an instance of {@link VideoRegionInfo} from a
     * {@link AppStartupConfigResponse}.
     * @param response The responses from startup that contains the video region info.
     * @return A {@link VideoRegionInfo} holding the video region, or the reason it is absent when the
     * VCR and/or AV marketplace are missing from the response.
     */
    @Nonnull
    static VideoRegionInfo create(@Nonnull final AppStartupConfigResponse response) {
        Preconditions.checkNotNull(response, "response");

        // Both-missing is tested first; otherwise the marketplace branch below would match and
        // report only MISSING_AV_MARKETPLACE.
        if (null == response.videoCountryOfRecord && null == response.avMarketplace) {
            return new VideoRegionInfo(VideoRegionError.MISSING_VCR_AND_AV_MARKETPLACE);
        } else if (null == response.avMarketplace) {
            return new VideoRegionInfo(VideoRegionError.MISSING_AV_MARKETPLACE);
        } else if (null == response.videoCountryOfRecord) {
            return new VideoRegionInfo(VideoRegionError.MISSING_VCR);
        }

        // Only the VCR and marketplace are turned into error results. A null currentCountry makes
        // the constructor throw instead, while homeRegion may be null.
        return new VideoRegionInfo(new VideoRegion(
                response.videoCountryOfRecord,
                response.avMarketplace,
                response.currentCountry,
                response.homeRegion,
                response.hasPrimeVideoBenefit
        ));
    }

    /**
     * Constructor.
     * @param videoCountryOfRecord VCR.
     * @param avMarketplace AVM.
     * @param currentCountry Current country.
     * @param homeRegion Home Region.
     * @param hasPrimeVideoBenefit true if user has a Prime Video benefit.
     */
    public VideoRegion(@Nonnull final String videoCountryOfRecord,
                       @Nonnull final String avMarketplace,
                       @Nonnull final String currentCountry,
                       @Nullable final String homeRegion,
                       final boolean hasPrimeVideoBenefit) {
        // The null check runs before CountryCode.fromString, so a null VCR fails here with a named
        // message. The raw string is kept alongside the parsed code because equals and hashCode
        // compare the string.
        mVideoCountryOfRecordString = Preconditions.checkNotNull(videoCountryOfRecord, "videoCountryOfRecord");
        mVideoCountryOfRecord = CountryCode.fromString(videoCountryOfRecord);
        mAvMarketplace = Preconditions.checkNotNull(avMarketplace, "avMarketplace");
        mCurrentCountry = Preconditions.checkNotNull(currentCountry, "currentCountry");
        mHomeRegion = homeRegion;
        mHasPrimeVideoBenefit = hasPrimeVideoBenefit;
    }

    /**
     * Gets the video country of record as a {@link CountryCode}.
     */
    @Nonnull
    public CountryCode getVideoCountryOfRecord() {
        return mVideoCountryOfRecord;
    }

    /**
     * Gets the video country of record as a String.
     * @see VideoRegion#getVideoCountryOfRecord()
     */
    @Nonnull
    public String getVideoCountryOfRecordString() {
        return mVideoCountryOfRecordString;
    }

    /**
     * Gets the AV marketplace.
     */
    @Nonnull
    public String getAvMarketplace() {
        return mAvMarketplace;
    }

    /**
     * Gets the current country.
     */
    @Nonnull
    public String getCurrentCountry() {
        return mCurrentCountry;
    }

    /**
     * Gets the home region.
     */
    @Nullable
    public String getHomeRegion() {
        return mHomeRegion;
    }

    /**
     * Returns true if user has a Prime Video benefit.
     */
    public boolean hasPrimeVideoBenefit() {
        return mHasPrimeVideoBenefit;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }

        // A subclass instance can equal a VideoRegion, since instanceof rather than a class
        // comparison is used.
        if (!(obj instanceof VideoRegion)) {
            return false;
        }

        final VideoRegion otherVideoRegion = (VideoRegion)obj;

        // mHasPrimeVideoBenefit and the parsed CountryCode are not compared. Two regions that
        // differ only in the benefit flag are equal.
        return Objects.equal(mAvMarketplace, otherVideoRegion.mAvMarketplace)
                && Objects.equal(mVideoCountryOfRecordString, otherVideoRegion.mVideoCountryOfRecordString)
                && Objects.equal(mCurrentCountry, otherVideoRegion.mCurrentCountry)
                && Objects.equal(mHomeRegion, otherVideoRegion.mHomeRegion);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Must hash exactly the fields equals compares, or equal regions could land in different
        // hash buckets.
        return Objects.hashCode(mAvMarketplace,
                mVideoCountryOfRecordString,
                mCurrentCountry,
                mHomeRegion);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Prints the parsed CountryCode rather than the raw VCR string, and omits the benefit
        // flag.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("vcr", mVideoCountryOfRecord)
                .add("avMarketplace", mAvMarketplace)
                .add("currentCountry", mCurrentCountry)
                .add("homeRegion", mHomeRegion)
                .toString();
    }

    private final String mVideoCountryOfRecordString;
    private final CountryCode mVideoCountryOfRecord;
    private final String mAvMarketplace;
    private final String mCurrentCountry;
    private final String mHomeRegion;
    private final boolean mHasPrimeVideoBenefit;

    /**
     * Holds either a {@link VideoRegion} or the reason it is absent. Exactly one of
     * {@link VideoRegionInfo#absenceReason} and {@link VideoRegionInfo#videoRegion} is present.
     */
    public static class VideoRegionInfo implements Serializable {
        /**
         * Each constructor fills one Optional and leaves the other absent, so exactly one is
         * present.
         */
        public final Optional<VideoRegionError> absenceReason;
        public final Optional<VideoRegion> videoRegion;

        VideoRegionInfo(@Nonnull final VideoRegionError status) {
            absenceReason = Optional.of(Preconditions.checkNotNull(status, "videoRegionStatus"));
            videoRegion = Optional.absent();
        }

        VideoRegionInfo(@Nonnull final VideoRegion videoRegion) {
            absenceReason = Optional.absent();
            this.videoRegion = Optional.of(Preconditions.checkNotNull(videoRegion, "videoRegion"));
        }

        @Override
        public String toString() {
            // absenceReason.get() cannot throw here, because when videoRegion is absent the other
            // constructor has set absenceReason.
            return videoRegion.isPresent() ? videoRegion.get().toString() : absenceReason.get().toString();
        }
    }

    /**
     * A singleton instance which can be used as a signal that the data has not yet been retrieved.
     */
    public static final VideoRegionInfo NOT_RETRIEVED = new VideoRegionInfo(VideoRegionError.NOT_RETRIEVED);
}
