/*
 * Immutable value that holds one DRM protection header, kept as the base64 text it was read as,
 * together with its DRM scheme, exposed through the ProtectionHeader interface.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A protection header read from a DASH manifest or from a fragment's PSSH box.
 */
public class DashProtectionHeader implements ProtectionHeader {
    private final String mBase64EncodedData;
    private final DrmScheme mDrmScheme;

    /**
     * Both arguments are required. A null fails here with a NullPointerException naming the
     * argument, so the getters never return null.
     */
    public DashProtectionHeader(@Nonnull final String base64EncodedData, @Nonnull final DrmScheme drmScheme) {
        mBase64EncodedData = Preconditions.checkNotNull(base64EncodedData, "base64EncodedData");
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    @Override
    @Nonnull
    public String getBase64EncodedData() {
        // Returned exactly as given; this class does no decoding or validation.
        return mBase64EncodedData;
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    public String toString() {
        // The full base64 data appears in the string alongside the scheme.
        return MoreObjects.toStringHelper(this).add("drmScheme", mDrmScheme).add("data", mBase64EncodedData).toString();
    }
}
