/*
 * Turns whether a feature is on into a metric parameter. For example, fromIsEnabled(true) gives
 * ENABLED, which reports "Enabled".
 */
package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Whether a feature was switched on or off, as a metric parameter.
 */
public enum ToggleAction implements MetricParameter {
    ENABLED("Enabled"),
    DISABLED("Disabled");

    /**
     * The reported text is stored separately from the constant name, so renaming a constant does
     * not change the metric.
     */
    private final String mReportableString;

    ToggleAction(@Nonnull final String reportableString) {
        mReportableString = reportableString;
    }

    @Nonnull
    public static ToggleAction fromIsEnabled(final boolean isEnabled) {
        return isEnabled ? ENABLED : DISABLED;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
