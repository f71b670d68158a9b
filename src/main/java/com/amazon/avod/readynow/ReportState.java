/*
 * Lists the statuses a ReadyNow download is reported with. Each constant carries one name that
 * serves both as its getName value and as its reportable metric string.
 */
package com.amazon.avod.readynow;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * Status of a ReadyNow download as reported to ReadyNow (and as a metric parameter).
 */
public enum ReportState implements MetricParameter {
    ENQUEUE_SUCCESS("EnqueueSuccess"),
    ENQUEUE_FAILURE("EnqueueFailure"),
    SAVE_FAILURE("SaveFailure"),
    DOWNLOAD_IN_PROGRESS("DownloadInProgress"),
    DOWNLOAD_PAUSED("DownloadPaused"),
    DOWNLOAD_SUCCESS("DownloadSuccess"),
    DOWNLOAD_FAILED("DownloadFailed");

    private final String mName;

    ReportState(@Nonnull final String name) {
        mName = name;
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Same string as getName, so metric values and names always match.
        return mName;
    }
}
