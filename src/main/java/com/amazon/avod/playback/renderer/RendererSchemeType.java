/*
 * Names the renderer scheme kinds and parses them from configuration strings.
 */
package com.amazon.avod.playback.renderer;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enums for the renderer scheme.
 */
public enum RendererSchemeType {
    OMXIL,
    MEDIACODEC_MEDIADRM,
    MEDIACODEC_SOFTWAREPLAYREADY,
    VISUAL_ON,
    GENERIC;

    /**
     * Convert string to the enum
     *
     * @param string representation of what the enum is
     * @return Renderer scheme enum corresponding to the string
     */
    @Nonnull
    public static Optional<RendererSchemeType> fromSchemeString(@Nullable final String string) {
        // Trims the input and compares it case-insensitively with four of the constant names, so "
        // mediacodec_mediadrm " yields MEDIACODEC_MEDIADRM. Null, unmatched text and the text
        // GENERIC all return absent, because GENERIC is never compared.
        if (string == null) {
            DLog.warnf("Input scheme string was null, returning absent!");
            return Optional.absent();
        }
        final String updatedScheme = string.trim();
        if (updatedScheme.equalsIgnoreCase(RendererSchemeType.OMXIL.toString())) {
            return Optional.of(RendererSchemeType.OMXIL);
        } else if (updatedScheme.equalsIgnoreCase(RendererSchemeType.MEDIACODEC_MEDIADRM.toString())) {
            return Optional.of(RendererSchemeType.MEDIACODEC_MEDIADRM);
        } else if (updatedScheme.equalsIgnoreCase(RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY.toString())) {
            return Optional.of(RendererSchemeType.MEDIACODEC_SOFTWAREPLAYREADY);
        } else if (updatedScheme.equalsIgnoreCase(RendererSchemeType.VISUAL_ON.toString())) {
            return Optional.of(RendererSchemeType.VISUAL_ON);
        } else {
            DLog.warnf("No matching Renderer scheme type found for: %s, returning absent!", string);
            return Optional.absent();
        }
    }

    @Override
    @Nonnull
    public String toString() {
        // Returns the constant's name, which the matching in fromSchemeString relies on.
        return this.name();
    }
}
