package com.amazon.avod.metrics.pmet;

import javax.annotation.Nonnull;

/**
 * Which internal check of the downloads failed.
 */
public enum DownloadAssertFailed implements MetricParameter {
    /** An error code was given for a download in a state that takes none. */
    BAD_ARG_BAD_STATE_FOR_ERROR_CODE,
    /** A download in an error state came without its error code. */
    BAD_ARG_MISSING_ERROR_CODE;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
