// Stand-in for the Bolt HTTP client library (com.amazon.bolthttp): the wait before a retry grows by a
// factor each attempt, plus a random jitter.
package com.amazon.bolthttp.policy.impl;

import java.util.concurrent.ThreadLocalRandom;

public class ExponentialBackoffPolicy {
    private final long mBaseMillis;
    private final double mFactor;
    private final long mJitterMillis;

    public ExponentialBackoffPolicy(final long baseMillis, final double factor, final long jitterMillis) {
        mBaseMillis = baseMillis;
        mFactor = factor;
        mJitterMillis = jitterMillis;
    }

    /** The wait after failed attempt number {@code attemptCount} (1-based). */
    public long getBackoffMillis(final int attemptCount) {
        final long jitter = mJitterMillis > 0 ? ThreadLocalRandom.current().nextLong(mJitterMillis + 1) : 0;
        return (long) (mBaseMillis * Math.pow(mFactor, attemptCount - 1)) + jitter;
    }
}
