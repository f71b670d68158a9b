package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Whether the device's in-app billing service supports subscriptions, as reported in the
 * subscription support level metric.
 */
public enum InAppBillingSupport implements MetricParameter {
    SUPPORTED,
    NOT_SUPPORTED;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
