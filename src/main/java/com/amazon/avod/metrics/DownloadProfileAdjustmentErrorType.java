/*
 * The outcome of a download profile adjustment, as a metric parameter. Each constant reports its
 * own name, so renaming one changes the reported metric.
 */
package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * How adjusting a download's profile went.
 */
public enum DownloadProfileAdjustmentErrorType implements MetricParameter {
    NO_ERROR,
    NO_USER_DATA,
    NO_PROFILE_ID,
    FAILED_TO_UPDATE;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
