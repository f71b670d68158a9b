package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A free-form string as a metric parameter: only values on a white list are reported as they
 * are, any other as the fallback, so metrics never carry arbitrary text.
 */
public final class ReportableString implements MetricParameter {
    private final String mReportableString;

    public ReportableString(@Nonnull final String value, @Nonnull final Set<String> whiteList,
            @Nonnull final String fallback) {
        Preconditions.checkNotNull(value, "value");
        Preconditions.checkNotNull(whiteList, "whiteList");
        mReportableString = whiteList.contains(value) ? value : Preconditions.checkNotNull(fallback, "fallback");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
