package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * The DRM protection header (PSSH data) of a stream, base64 encoded, with the DRM scheme it is for.
 */
public interface ProtectionHeader {
    @Nonnull
    String getBase64EncodedData();

    @Nonnull
    DrmScheme getDrmScheme();
}
