package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * What a playback needs of its DRM system: set up before the first sample is decrypted, torn down
 * when the playback ends.
 */
public interface DecryptionContext {
    /**
     * Prepares decryption (for protected content, makes sure a usable licence is in place).
     */
    void initialize() throws MediaException;

    void shutdown();

    /**
     * Tries to recover from a failure raised by {@link #initialize()}; rethrows when it cannot.
     */
    void repairDecryptionInitializationFailure(MediaException e) throws MediaException;

    @Nonnull
    DrmScheme getDrmScheme();
}
