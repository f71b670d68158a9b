package com.amazon.avod.media.framework.util;

import com.google.common.base.Preconditions;

/**
 * Average and standard deviation of the last N int samples (a rolling window): each new sample
 * replaces the oldest once N are held. With no samples both are 0. Thread-safe.
 */
public class IntRollingStatisticsAggregator {
    private final int[] mSamples;
    private int mCount;
    private int mNext;
    private long mSum;
    private double mSumOfSquares;

    /**
     * @param windowSize how many of the latest samples the statistics cover; at least 1
     */
    public IntRollingStatisticsAggregator(final int windowSize) {
        Preconditions.checkArgument(windowSize > 0, "windowSize must be positive: %s", windowSize);
        mSamples = new int[windowSize];
    }

    public synchronized void addSample(final int sample) {
        if (mCount == mSamples.length) {
            final int oldest = mSamples[mNext];
            mSum -= oldest;
            mSumOfSquares -= (double) oldest * oldest;
        } else {
            mCount++;
        }
        mSamples[mNext] = sample;
        mSum += sample;
        mSumOfSquares += (double) sample * sample;
        mNext = (mNext + 1) % mSamples.length;
    }

    /**
     * @return the mean of the samples in the window, rounded toward zero; 0 with none
     */
    public synchronized int getAverage() {
        return mCount == 0 ? 0 : (int) (mSum / mCount);
    }

    /**
     * @return the (population) standard deviation of the samples in the window; 0 with none
     */
    public synchronized int getStandardDeviation() {
        if (mCount == 0) {
            return 0;
        }
        final double mean = (double) mSum / mCount;
        final double variance = mSumOfSquares / mCount - mean * mean;
        return (int) Math.sqrt(Math.max(0, variance));
    }
}
