package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A number as a metric parameter: only values in a range are reported as they are, any other as
 * the fallback, so that a metric name has a bounded number of forms.
 */
public final class ReportableInteger implements MetricParameter {
    private final String mReportableString;

    /**
     * @param value the number
     * @param min the lowest value reported as it is
     * @param max the highest value reported as it is
     * @param fallback what is reported for a value outside [min, max]
     */
    public ReportableInteger(final int value, final int min, final int max, @Nonnull final String fallback) {
        Preconditions.checkArgument(min <= max, "min (%s) > max (%s)", min, max);
        Preconditions.checkNotNull(fallback, "fallback");
        mReportableString = (value >= min && value <= max) ? Integer.toString(value) : fallback;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
