package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.google.common.base.Preconditions;

/**
 * How far behind the live edge a live stream keeps its look-ahead. It starts at zero and grows by
 * one step, up to its maximum, each time a fragment near the edge is not found on the server yet.
 */
public class LiveDynamicFrontMargin {
    private final long mMaxFrontMarginNanos;
    private final long mFrontMarginStepNanos;
    private volatile long mCurrentFrontMarginNanos;

    public LiveDynamicFrontMargin(final long maxFrontMarginNanos, final long frontMarginStepNanos) {
        Preconditions.checkArgument(maxFrontMarginNanos >= 0, "maxFrontMarginNanos must not be negative");
        Preconditions.checkArgument(frontMarginStepNanos >= 0, "frontMarginStepNanos must not be negative");
        mMaxFrontMarginNanos = maxFrontMarginNanos;
        mFrontMarginStepNanos = frontMarginStepNanos;
    }

    public synchronized void onFragmentNotFound() {
        mCurrentFrontMarginNanos = Math.min(mMaxFrontMarginNanos, mCurrentFrontMarginNanos + mFrontMarginStepNanos);
    }

    public long getCurrentFrontMarginNanos() {
        return mCurrentFrontMarginNanos;
    }
}
