package com.amazon.avod.media.downloadservice;

import com.google.common.base.MoreObjects;

/**
 * The download throughput the device has seen lately, in bits per second.
 */
public class BandwidthStatistics {
    private final float mAverage;
    private final long mLatest;
    private final int mSampleCount;

    public BandwidthStatistics(final float average, final long latest, final int sampleCount) {
        mAverage = average;
        mLatest = latest;
        mSampleCount = sampleCount;
    }

    /**
     * @return the average of the recent samples in bits per second; 0 before any download completed.
     */
    public float getAverage() {
        return mAverage;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("averageBps", mAverage)
                .add("latestBps", mLatest)
                .add("samples", mSampleCount)
                .toString();
    }
}
