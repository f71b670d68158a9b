package com.amazon.avod.media.drm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DrmFramework} that also opens the crypto sessions a decoder decrypts samples with.
 */
public interface DrmSession extends DrmFramework {
    /**
     * Opens a crypto session for the licence of the given init data.
     */
    @Nonnull
    DrmCryptoSession openDrmCryptoSession(@Nonnull byte[] initData, @Nullable byte[] playbackKeyId,
            @Nullable byte[] offlineKeyId, @Nullable String keySetIdAsBase64, @Nonnull DrmScheme drmScheme)
            throws DrmLicensingException;

    /**
     * Closes the session of the current playback.
     *
     * @return false when nothing was closed because DRM client calls are disabled
     */
    boolean shutdownSession();
}
