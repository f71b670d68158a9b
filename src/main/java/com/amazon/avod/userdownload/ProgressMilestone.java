package com.amazon.avod.userdownload;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * How far a download has come; the numeric values are stored in the database and only grow along
 * the way.
 */
public enum ProgressMilestone implements MetricParameter {
    NOT_READY_TO_WATCH(0, "NotReadyToWatch"),
    READY_TO_WATCH(1, "ReadyToWatch"),
    COMPLETED(2, "Completed");

    private final int mNumericValue;
    private final String mReportableString;

    ProgressMilestone(final int numericValue, @Nonnull final String reportableString) {
        mNumericValue = numericValue;
        mReportableString = reportableString;
    }

    public int getNumericValue() {
        return mNumericValue;
    }

    /**
     * @throws IllegalArgumentException for a value that is no milestone's
     */
    @Nonnull
    public static ProgressMilestone fromNumericValue(final int numericValue) {
        for (final ProgressMilestone milestone : values()) {
            if (milestone.mNumericValue == numericValue) {
                return milestone;
            }
        }
        throw new IllegalArgumentException("Unknown progress milestone: " + numericValue);
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableString;
    }
}
