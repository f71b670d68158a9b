package com.amazon.avod.media.framework.util;

import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Tracks how much time a growing thing (such as a live manifest) gained against the time that went by, over a
 * sliding window that holds the latest samples whose elapsed times add up to at most the window duration (the
 * newest sample always stays). The growth factor is gained time over elapsed time: 1 keeps pace, below 1 falls
 * behind.
 */
public class GrowthCalculatorOnDurationBasedSlidingWindow {
    private final long mMaxWindowDuration;
    private final Deque<long[]> mSamples = new ArrayDeque<>();
    private long mTotalElapsedTime;
    private long mTotalGainedTime;

    /**
     * @param maxWindowDuration the most elapsed time the window covers, in the unit the samples use
     */
    public GrowthCalculatorOnDurationBasedSlidingWindow(final long maxWindowDuration) {
        Preconditions.checkArgument(maxWindowDuration > 0, "maxWindowDuration must be positive");
        mMaxWindowDuration = maxWindowDuration;
    }

    /**
     * @param elapsedTime the time that went by since the previous sample
     * @param gainedTime the time gained in that while (negative when time was lost)
     */
    public synchronized void recordTimeLostAndGained(final long elapsedTime, final long gainedTime) {
        mSamples.addLast(new long[] {elapsedTime, gainedTime});
        mTotalElapsedTime += elapsedTime;
        mTotalGainedTime += gainedTime;
        while (mSamples.size() > 1 && mTotalElapsedTime > mMaxWindowDuration) {
            final long[] oldest = mSamples.removeFirst();
            mTotalElapsedTime -= oldest[0];
            mTotalGainedTime -= oldest[1];
        }
    }

    /**
     * @return gained time over elapsed time in the window, or 0 when no time has gone by
     */
    public synchronized double getCurrentGrowthFactor() {
        return mTotalElapsedTime <= 0 ? 0 : (double) mTotalGainedTime / mTotalElapsedTime;
    }

    /**
     * @return gained time less elapsed time in the window: negative when falling behind
     */
    public synchronized long getNetGain() {
        return mTotalGainedTime - mTotalElapsedTime;
    }

    public synchronized long getTotalElapsedTime() {
        return mTotalElapsedTime;
    }

    public synchronized long getTotalGainedTime() {
        return mTotalGainedTime;
    }

    public long getMaxWindowDuration() {
        return mMaxWindowDuration;
    }
}
