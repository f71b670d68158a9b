package com.amazon.avod.googlebilling;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * The outcome of a Subscribe EMP call, as reported in the Subscribe EMP metric's value.
 */
public enum SubscribeEMPResponseCode implements MetricParameter {
    SUCCESS,
    FAILURE;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
