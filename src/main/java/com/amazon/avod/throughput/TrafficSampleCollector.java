package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Run once per time step: reads the received bytes of an application (of all applications for uid
 * -1) and adds the bandwidth over the last step to the bandwidth aggregator, together with how far
 * that sample was from the average before it (the prediction error). Samples below the bottom
 * threshold (idle periods) are left out.
 */
class TrafficSampleCollector implements Runnable {
    private static final int ALL_APPLICATIONS_UID = -1;
    private static final long NO_SAMPLE = -1;

    private final int mAppUid;
    private final IntRollingStatisticsAggregator mBandwidthBpsAggregator;
    private final IntRollingStatisticsAggregator mPredictionErrorAggregator;
    private final int mTimeStepMillis;
    private final int mSampleBottomThresholdBps;
    private long mLastRxBytes = NO_SAMPLE;

    TrafficSampleCollector(final int appUid,
            @Nonnull final IntRollingStatisticsAggregator bandwidthBpsAggregator,
            @Nonnull final IntRollingStatisticsAggregator predictionErrorAggregator,
            final int timeStepMillis,
            final int sampleBottomThresholdBps) {
        Preconditions.checkArgument(timeStepMillis > 0, "timeStepMillis <= 0 (%s)", timeStepMillis);
        mAppUid = appUid;
        mBandwidthBpsAggregator = Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        mPredictionErrorAggregator = Preconditions.checkNotNull(predictionErrorAggregator, "predictionErrorAggregator");
        mTimeStepMillis = timeStepMillis;
        mSampleBottomThresholdBps = sampleBottomThresholdBps;
    }

    @Override
    public void run() {
        final long rxBytes = mAppUid == ALL_APPLICATIONS_UID ? TrafficStats.getTotalRxBytes() : TrafficStats.getUidRxBytes(mAppUid);
        if (rxBytes == TrafficStats.UNSUPPORTED) {
            return;
        }
        final long lastRxBytes = mLastRxBytes;
        mLastRxBytes = rxBytes;
        if (lastRxBytes == NO_SAMPLE || rxBytes < lastRxBytes) {
            return;
        }

        final long bps = (rxBytes - lastRxBytes) * 8L * 1000L / mTimeStepMillis;
        if (bps < mSampleBottomThresholdBps) {
            return;
        }
        final int sampleBps = (int) Math.min(Integer.MAX_VALUE, bps);
        mPredictionErrorAggregator.addSample(Math.abs(sampleBps - mBandwidthBpsAggregator.getAverage()));
        mBandwidthBpsAggregator.addSample(sampleBps);
    }
}
