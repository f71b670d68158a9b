package com.amazon.avod.xray;

import javax.annotation.Nonnull;

/**
 * The X-Ray device class sent with playback resource requests; the value is what requests send.
 */
public enum XRayDeviceClass {
    NORMAL("normal");

    private final String mValue;

    XRayDeviceClass(@Nonnull final String value) {
        mValue = value;
    }

    @Nonnull
    public String getValue() {
        return mValue;
    }
}
