/*
 * Holds a PlayReady licence response built in steps. A Builder gathers an optional response string
 * and per-title errors, and build freezes them into a response. The builder keeps errors in
 * insertion order, and build copies them, so later additions to the same builder do not reach a
 * response already built.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A PlayReady license service response: the encoded license (null when none was granted) and the
 * errors of the request, keyed by title id.
 */
public class PlayReadyLicenseResponse {
    private final String mResponseString;
    private final ImmutableMap<String, DrmLicensingException> mErrorMap;

    private PlayReadyLicenseResponse(@Nonnull final Builder builder) {
        mResponseString = builder.mResponseString;
        // ImmutableMap.copyOf keeps the LinkedHashMap's order but rejects null keys and values. A
        // null title or error therefore fails here, not in addToErrorMap.
        mErrorMap = ImmutableMap.copyOf(builder.mErrorMap);
    }

    @Nullable
    public String getResponseString() {
        return mResponseString;
    }

    @Nonnull
    public ImmutableMap<String, DrmLicensingException> getErrorMap() {
        return mErrorMap;
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mResponseString;
        private final Map<String, DrmLicensingException> mErrorMap = new LinkedHashMap<>();

        private Builder() {
        }

        @Nonnull
        public Builder setResponseString(@Nullable final String responseString) {
            mResponseString = responseString;
            return this;
        }

        @Nullable
        public String getResponseString() {
            return mResponseString;
        }

        @Nonnull
        public Builder addToErrorMap(@Nonnull final String titleId, @Nonnull final DrmLicensingException error) {
            // A second error for the same title replaces the first one and keeps the first one's
            // position.
            mErrorMap.put(titleId, error);
            return this;
        }

        @Nonnull
        public PlayReadyLicenseResponse build() {
            return new PlayReadyLicenseResponse(this);
        }
    }
}
