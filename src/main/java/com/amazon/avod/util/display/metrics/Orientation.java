/*
 * Two-valued orientation parameter for metrics, where each constant carries the short string
 * reported for it.
 */
package com.amazon.avod.util.display.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum Orientation implements MetricParameter {
    LANDSCAPE("land"),
    PORTRAIT("port");

    private final String mMetricName;

    private Orientation(@Nonnull final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mMetricName;
    }

    /**
     * Any false input gives PORTRAIT; only true gives LANDSCAPE.
     */
    public static Orientation getOrientation(final boolean isLandscape) {
        return isLandscape ? LANDSCAPE : PORTRAIT;
    }
}
