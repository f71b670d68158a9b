package com.amazon.avod.locale.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Metric parameter telling which string bundle, if any, was applied.
 */
public enum StringOverrideApplyResult implements MetricParameter {
    /** The bundle of the requested locale was applied. */
    SuccessPrimary,
    /** The bundle of a fallback locale was applied. */
    SuccessFallback,
    /** No bundle could be applied. */
    Failure;

    @Override
    @Nonnull
    public String toReportableString() {
        return name();
    }
}
