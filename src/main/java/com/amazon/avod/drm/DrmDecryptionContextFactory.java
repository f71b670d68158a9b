/*
 * Chooses a decryption context per playback by whether the content carries an encryption header,
 * giving each context for encrypted content the DRM system held from construction.
 */
package com.amazon.avod.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives encrypted content a context that acquires and holds its licence through the DRM system,
 * and content without an encryption header a context that needs none.
 */
public class DrmDecryptionContextFactory implements DecryptionContextFactory {
    private final BaseDrmSystem mDrmSystem;

    public DrmDecryptionContextFactory(@Nonnull final BaseDrmSystem drmSystem) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
    }

    @Nonnull
    @Override
    public DecryptionContext newDecryptionContext(@Nonnull final VideoSpecification videoSpecification,
            final boolean isDownload,
            @Nullable final String encryptionHeader,
            @Nullable final String offlineKeyId,
            final boolean isDash,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            @Nullable final ContentSession contentSession) {
        // Only the header decides: a null header gets a clear-content context even when a DRM
        // scheme, offline key id or download flag is passed, and those arguments are then ignored.
        if (encryptionHeader == null) {
            return new ClearContentDecryptionContext();
        }
        // The download flag becomes the consumption type, so a download gets
        // ConsumptionType.Download and any other playback Streaming; every other argument is
        // passed through unchanged.
        return new DrmDecryptionContext(mDrmSystem,
                isDownload ? ConsumptionType.Download : ConsumptionType.Streaming,
                videoSpecification, encryptionHeader, offlineKeyId, isDash, drmScheme, rendererSchemeType,
                contentSession);
    }
}
