package com.amazon.avod.playback.drm;

import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enumeration of the different DRM schemes we support
 */
public enum DrmScheme {
    PLAYREADY,
    WIDEVINE,
    NONE;

    /**
     * Finds the corresponding DRM scheme for an input string value.
     *
     * @param pScheme   String representation of the scheme
     * @return  {@link DrmScheme} for the input string, or null if none matches
     */
    @Nullable
    public static DrmScheme fromSchemeString(@Nullable final String pScheme) {
        // Null is logged and mapped to null, not to NONE, so callers must handle a null result.
        if (pScheme == null) {
            DLog.warnf("Input scheme string was null, returning null!");
            return null;
        }
        // Trims whitespace and ignores case, e.g. " widevine " gives WIDEVINE.
        if (pScheme.trim().equalsIgnoreCase(PLAYREADY.toString())) {
            return PLAYREADY;
        } else if (pScheme.trim().equalsIgnoreCase(WIDEVINE.toString())) {
            return WIDEVINE;
        } else if (pScheme.trim().equalsIgnoreCase(NONE.toString())) {
            return NONE;
        } else {
            DLog.warnf("No matching Drm scheme found for: %s", pScheme);
            return null;
        }
    }

    @Nonnull
    @Override
    public String toString() {
        // fromSchemeString compares against this, so it must stay equal to name().
        return name();
    }

}
