package com.amazon.avod.connectivity;

import com.amazon.avod.util.BackoffPolicy;

/**
 * Waits that grow by a factor from a minimum up to a maximum: min, min*f, min*f^2 ... max.
 * reset() starts again from the minimum.
 */
public class ExponentialBackoff implements BackoffPolicy {
    private final long mMinBackoffMillis;
    private final long mMaxBackoffMillis;
    private final float mGrowthFactor;
    private long mNextBackoffMillis;

    public ExponentialBackoff(final long minBackoffMillis, final long maxBackoffMillis, final float growthFactor) {
        mMinBackoffMillis = minBackoffMillis;
        mMaxBackoffMillis = maxBackoffMillis;
        mGrowthFactor = growthFactor;
        mNextBackoffMillis = minBackoffMillis;
    }

    public synchronized long nextBackoffMillis() {
        final long backoff = mNextBackoffMillis;
        mNextBackoffMillis = Math.min(mMaxBackoffMillis, (long) (mNextBackoffMillis * mGrowthFactor));
        return backoff;
    }

    public synchronized void reset() {
        mNextBackoffMillis = mMinBackoffMillis;
    }

    /** Sleeps for the next backoff. */
    @Override
    public void backoff() throws InterruptedException {
        Thread.sleep(nextBackoffMillis());
    }

    @Override
    public String toString() {
        return String.format("ExponentialBackoff[%d..%d ms, x%s]", mMinBackoffMillis, mMaxBackoffMillis, mGrowthFactor);
    }
}
