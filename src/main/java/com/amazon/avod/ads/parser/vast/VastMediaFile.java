/*
 * Holds one media file's URI, delivery, type, pixel size, optional bitrate and scaling flags. Six
 * of the eight fields have getters, and toString prints all eight.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.MoreObjects;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * A MediaFile element of an inline linear creative.
 */
public class VastMediaFile {
    private final URI mUri;
    private final String mDelivery;
    private final String mType;
    /**
     * Width and height are primitive ints and so always hold a number, unlike the boxed bitrate
     * and flags below, which may be null.
     */
    private final int mWidth;
    private final int mHeight;
    private final Integer mBitrate;
    private final Boolean mScalable;
    private final Boolean mMaintainAspectRatio;

    public VastMediaFile(final URI uri, final String delivery, final String type, final int width, final int height,
            @Nullable final Integer bitrate, @Nullable final Boolean scalable, @Nullable final Boolean maintainAspectRatio) {
        mUri = uri;
        mDelivery = delivery;
        mType = type;
        mWidth = width;
        mHeight = height;
        mBitrate = bitrate;
        mScalable = scalable;
        mMaintainAspectRatio = maintainAspectRatio;
    }

    public URI getUri() {
        return mUri;
    }

    public String getType() {
        return mType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * @return the bitrate in kbps, or null when the file gives none (images).
     */
    @Nullable
    public Integer getBitrate() {
        return mBitrate;
    }

    /**
     * Returns a Boolean, not a boolean: unboxing a null result at the caller throws
     * NullPointerException.
     */
    @Nullable
    public Boolean isScalable() {
        return mScalable;
    }

    @Override
    public String toString() {
        // Guava's helper prints fields in the order added and shows null fields as null, so absent
        // values stay visible in logs.
        return MoreObjects.toStringHelper(this).add("uri", mUri).add("delivery", mDelivery).add("type", mType)
                .add("width", mWidth).add("height", mHeight).add("bitrate", mBitrate).add("scalable", mScalable)
                .add("maintainAspectRatio", mMaintainAspectRatio).toString();
    }
}
