package com.amazon.avod.drm;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Makes the {@link DecryptionContext} a playback decrypts its content with.
 */
public interface DecryptionContextFactory {
    /**
     * @param encryptionHeader the content's encoded encryption header; null for content that is
     *                         not encrypted
     */
    @Nonnull
    DecryptionContext newDecryptionContext(@Nonnull VideoSpecification videoSpecification,
            boolean isDownload,
            @Nullable String encryptionHeader,
            @Nullable String offlineKeyId,
            boolean isDash,
            @Nonnull DrmScheme drmScheme,
            @Nonnull RendererSchemeType rendererSchemeType,
            @Nullable ContentSession contentSession);
}
