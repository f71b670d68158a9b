package com.amazon.avod.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Why a download's profile was (to be) adjusted: a prerequisite was missing, the download had no
 * profile yet, or its profile was deleted.
 */
public enum DownloadProfileAdjustmentCondition implements MetricParameter {
    PREREQUISITE,
    INITIAL_ASSOCIATION,
    DELETED_PROFILE;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
