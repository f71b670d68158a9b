/*
 * Carries a Widevine licence response. A Builder takes the licence and its content key ids up
 * front, both required, and takes optional HDCP settings through chained setters. build copies
 * these into a response whose fields are final. HDCP values that are never set stay null, or -1
 * for the enforcement resolution.
 */
package com.amazon.avod.drm.widevine;

import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A Widevine license service response: the license, its content key ids and the HDCP
 * constraints the service sent with it.
 */
public class WidevineLicenseResponse {
    private final String mWidevineLicense;
    private final ImmutableList<String> mContentKeyIds;
    private final String mHdcpVersion;
    private final int mHdcpEnforcementResolutionPixels;
    private final String mHdcpTestKeyId;

    private WidevineLicenseResponse(@Nonnull final Builder builder) {
        mWidevineLicense = builder.mWidevineLicense;
        // The list is shared, not copied; because it is an ImmutableList, it cannot change under
        // the response.
        mContentKeyIds = builder.mContentKeyIds;
        mHdcpVersion = builder.mHdcpVersion;
        mHdcpEnforcementResolutionPixels = builder.mHdcpEnforcementResolutionPixels;
        mHdcpTestKeyId = builder.mHdcpTestKeyId;
    }

    @Nonnull
    public String getWidevineLicense() {
        return mWidevineLicense;
    }

    @Nonnull
    public ImmutableList<String> getContentKeyIds() {
        return mContentKeyIds;
    }

    @Nullable
    public String getHdcpVersion() {
        return mHdcpVersion;
    }

    /**
     * Returns -1 when the builder's setter was never called. Any int passed to the setter,
     * including a negative one, is returned as given.
     */
    public int getHdcpEnforcementResolutionPixels() {
        return mHdcpEnforcementResolutionPixels;
    }

    @Nullable
    public String getHdcpTestKeyId() {
        return mHdcpTestKeyId;
    }

    @Nonnull
    public static Builder newBuilder(@Nonnull final String widevineLicense,
            @Nonnull final ImmutableList<String> contentKeyIds) {
        return new Builder(widevineLicense, contentKeyIds);
    }

    public static class Builder {
        private final String mWidevineLicense;
        private final ImmutableList<String> mContentKeyIds;
        private String mHdcpVersion;
        /**
         * -1 is what a response reports when no resolution was set. Callers can tell "unset" apart
         * only if they never pass -1 themselves.
         */
        private int mHdcpEnforcementResolutionPixels = -1;
        private String mHdcpTestKeyId;

        private Builder(@Nonnull final String widevineLicense, @Nonnull final ImmutableList<String> contentKeyIds) {
            // Both required values are checked here, so a builder, and every response it builds,
            // always holds a non-null licence and key id list.
            mWidevineLicense = checkNotNull(widevineLicense, "widevineLicense");
            mContentKeyIds = checkNotNull(contentKeyIds, "contentKeyIds");
        }

        @Nonnull
        public Builder setHdcpVersion(@Nullable final String hdcpVersion) {
            mHdcpVersion = hdcpVersion;
            return this;
        }

        @Nonnull
        public Builder setHdcpEnforcementResolutionPixels(final int pixels) {
            mHdcpEnforcementResolutionPixels = pixels;
            return this;
        }

        @Nonnull
        public Builder setHdcpTestKeyId(@Nullable final String hdcpTestKeyId) {
            mHdcpTestKeyId = hdcpTestKeyId;
            return this;
        }

        @Nonnull
        public WidevineLicenseResponse build() {
            return new WidevineLicenseResponse(this);
        }
    }
}
