package com.amazon.avod.qos.internal;

import javax.annotation.Nullable;

/**
 * Running count, mean and standard deviation of the values appended (Welford's method).
 */
public class SummaryStats {
    private long mCount;
    private double mMean;
    private double mSumOfSquaredDeviations;

    public synchronized void append(final double value) {
        mCount++;
        final double delta = value - mMean;
        mMean += delta / mCount;
        mSumOfSquaredDeviations += delta * (value - mMean);
    }

    public void append(final long value) {
        append((double) value);
    }

    /**
     * @return the mean of the values, or null when there are none.
     */
    @Nullable
    public synchronized Double getArithmeticMeanOrNull() {
        return mCount == 0 ? null : mMean;
    }

    /**
     * @return the population standard deviation of the values, or null when there are none.
     */
    @Nullable
    public synchronized Double getStandardDeviationOrNull() {
        return mCount == 0 ? null : Math.sqrt(mSumOfSquaredDeviations / mCount);
    }
}
