package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Whether the playback a metric is about is of a live stream or of video on demand.
 */
public enum ContentTypePivot implements MetricParameter {
    LIVE("Live"),
    VOD("VOD");

    private final String mReportableString;

    ContentTypePivot(@Nonnull final String reportableString) {
        mReportableString = reportableString;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
