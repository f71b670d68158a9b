package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * A piece of metric data to possibly be displayed on a dashboard.
 */
public interface MetricParameter {
    /**
     * Must not return null. The result is appended verbatim to names and values, with no separator
     * added.
     */
    @Nonnull
    String toReportableString();
}
