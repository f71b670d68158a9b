/*
 * Holds an immutable pair of optional resolution and bitrate, built only through the nested
 * Builder. Either field is null when its setter was never called. equals and hashCode compare both
 * fields by value, so instances built from equal values are interchangeable as keys.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.VideoResolution;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * Video related attributes, instances are immutable and thread safe.
 */
public class VideoAttributes {

    private final VideoResolution mResolution;
    private final DataRate mBitrate;

    /**
     * The constructor is private, so the Builder is the only way to create an instance.
     */
    private VideoAttributes(final VideoResolution resolution, final DataRate bitrate) {
        mResolution = resolution;
        mBitrate = bitrate;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public VideoResolution getResolution() {
        return mResolution;
    }

    @Nullable
    public DataRate getBitrate() {
        return mBitrate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
            .add("resolution", getResolution())
            .add("bitrate", getBitrate())
            .toString();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null || !(obj instanceof VideoAttributes)) {
            return false;
        }
        if (this == obj) {
            return true;
        }

        final VideoAttributes other = (VideoAttributes) obj;
        // Objects.equal counts two nulls as equal, so two instances built with no setters called
        // are equal.
        return Objects.equal(this.getBitrate(), other.getBitrate())
            && Objects.equal(this.getResolution(), other.getResolution());
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, which keeps the two methods consistent.
        return Objects.hashCode(getBitrate(), getResolution());
    }

    /**
     * Builder for creating a immutable java bean
     */
    public static final class Builder {

        private VideoResolution mResolution;
        private DataRate mBitrate;

        private Builder() {
        }

        public Builder setResolution(final VideoResolution resolution) {
            mResolution = resolution;
            return this;
        }

        public Builder setBitrate(final DataRate bitrate) {
            mBitrate = bitrate;
            return this;
        }

        /**
         * build may be called many times; each call makes a new instance from the current builder
         * values, and a later setter call does not change instances already built.
         */
        public VideoAttributes build() {
            return new VideoAttributes(mResolution, mBitrate);
        }

    }
}
