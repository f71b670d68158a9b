/*
 * Holds one ad avail from the live tracking response, built by Jackson through Builder. With an
 * empty prefix, each JSON key such as ads or durationInSeconds maps to the builder method of the
 * same name, and unknown keys are skipped. build() copies the builder's fields into the final
 * instance.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.List;

import javax.annotation.Nullable;

@JsonDeserialize(builder = Avails.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
class Avails {

    private final List<Ads> mAds;
    private final double mDurationInSeconds;
    private final double mStartTimeInSeconds;

    /**
     * Null when the JSON had no ads key or an explicit null, since the builder field starts as
     * null; LiveBeacons skips such avails.
     */
    @Nullable
    public List<Ads> getAds() {
        return mAds;
    }

    private Avails(final Builder builder) {
        mAds = builder.mAds;
        mDurationInSeconds = builder.mDurationInSeconds;
        mStartTimeInSeconds = builder.mStartTimeInSeconds;
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {
        private List<Ads> mAds;
        private double mDurationInSeconds;
        private double mStartTimeInSeconds;

        public Builder() {}

        public Builder ads(@Nullable final List<Ads> ads) {
            mAds = ads;
            return this;
        }

        public Builder durationInSeconds(double durationInSeconds) {
            mDurationInSeconds = durationInSeconds;
            return this;
        }

        public Builder startTimeInSeconds(double startTimeInSeconds) {
            mStartTimeInSeconds = startTimeInSeconds;
            return this;
        }

        public Avails build() {
            return new Avails(this);
        }
    }
}
