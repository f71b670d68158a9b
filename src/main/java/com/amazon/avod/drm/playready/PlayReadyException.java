package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.error.MediaException;

import javax.annotation.Nonnull;

/**
 * A failure of the PlayReady DRM system, with the licence error it amounts to.
 */
public class PlayReadyException extends MediaException {
    private static final long serialVersionUID = 1L;

    public PlayReadyException(final String message, @Nonnull final LicenseError licenseError) {
        super(licenseError, message, null);
    }
}
