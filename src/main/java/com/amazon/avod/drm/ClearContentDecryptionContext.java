/*
 * Supplies a no-op decryption context for unencrypted content, reporting DrmScheme.NONE so clear
 * playback goes through the same interface as protected playback.
 */
package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * A {@link DecryptionContext} used to serve clear content.  Solely facilitates playback.
 */
class ClearContentDecryptionContext implements DecryptionContext {
    @Override
    public void initialize() throws MediaException {
    }

    @Override
    public void shutdown() {
    }

    /**
     * The empty body swallows the passed failure instead of rethrowing it, so every repair call
     * succeeds.
     */
    @Override
    public void repairDecryptionInitializationFailure(MediaException e) throws MediaException {
    }

    @Override
    @Nonnull
    public DrmScheme getDrmScheme() {
        return DrmScheme.NONE;
    }
}
