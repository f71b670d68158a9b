/*
 * Lists the applications that can own a download, each holding the fixed string that
 * toReportableString returns when it is used as a metric parameter.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The type of different owning application for the downloads.
 */
public enum OwningApplication implements MetricParameter {
    AMAZON_VIDEO("AmazonVideo"),

    READY_NOW("ReadyNow"),

    FREETIME("Freetime"),

    PRIME_VIDEO_VR("PrimeVideoVR"),

    SDK_EXAMPLE("SdkExample"),

    UNKNOWN("Unknown")
    ;

    /**
     * The reported value comes from this string and not from the constant's name.
     */
    private final String mName;
    OwningApplication(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mName;
    }
}
