package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The separator to use in the metric name to separate the parts of the metric.
 */
public enum Separator implements MetricParameter {
    /**
     * Use dash ("-") as separator.
     */
    DASH("-"),
    /**
     * Use colon (":") as separator.
     */
    COLON(":"),
    /**
     * Do not use a separator.
     */
    NO_SEPARATOR("");

    @Nonnull
    private final String mValue;


    private Separator(@Nonnull final String value) {
        // NO_SEPARATOR holds an empty string, so its reportable form is empty rather than null.
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // The separator text is returned exactly as stored; NO_SEPARATOR returns an empty string.
        return mValue;
    }
}
