/*
 * Sorts a smallest screen width in dp into six ranges, and each constant reports the lower bound
 * of its range as a name such as "sw600dp".
 */
package com.amazon.avod.util.display.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum SmallestWidth implements MetricParameter {
    DP_0("sw0dp"),
    DP_240("sw240dp"),
    DP_360("sw360dp"),
    DP_480("sw480dp"),
    DP_600("sw600dp"),
    DP_800("sw800dp");

    private final String mMetricName;

    private SmallestWidth(@Nonnull final String metricName) {
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mMetricName;
    }

    @Nonnull
    public static SmallestWidth getSmallestWidth(final int smallestWidth) {
        // The value passes checkPositive before it is placed in a range.
        Preconditions2.checkPositive(smallestWidth, "smallestWidth");
        // Each lower bound is inclusive and each upper bound exclusive: 239 gives DP_0, 411 gives
        // DP_360, 600 gives DP_600, and anything from 800 up gives DP_800.
        if (smallestWidth < 240) {
            return DP_0;
        } else if (smallestWidth < 360) {
            return DP_240;
        } else if (smallestWidth < 480) {
            return DP_360;
        } else if (smallestWidth < 600) {
            return DP_480;
        } else if (smallestWidth < 800) {
            return DP_600;
        } else {
            return DP_800;
        }
    }
}
