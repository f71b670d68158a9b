package com.amazon.avod.xray;

import javax.annotation.Nonnull;

/**
 * Whether X-Ray is requested for playback on this device or for a companion screen; the value is
 * what requests send.
 */
public enum XRayPlaybackMode {
    PLAYBACK("playback"),
    COMPANION("companion");

    private final String mValue;

    XRayPlaybackMode(@Nonnull final String value) {
        mValue = value;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }
}
