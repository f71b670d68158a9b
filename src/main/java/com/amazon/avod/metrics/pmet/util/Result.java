package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * The outcome of an operation, as a metric parameter.
 */
public enum Result implements MetricParameter {
    Success,
    Failure,
    Cancelled,
    UpToDate,
    Unknown;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }

    /**
     * The result with the given name (case ignored), or {@link #Unknown}.
     */
    @Nonnull
    public static Result fromString(@Nonnull final String result) {
        for (final Result value : values()) {
            if (value.name().equalsIgnoreCase(result)) {
                return value;
            }
        }
        DLog.warnf("Unknown result %s", result);
        return Unknown;
    }
}
