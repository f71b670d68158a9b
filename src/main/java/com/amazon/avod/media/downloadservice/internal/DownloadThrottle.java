package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * When throttling is on, delays each download by the time its bytes would take at the average bandwidth (times
 * a factor), at most a configured delay, so that the downloads leave room for other traffic.
 */
class DownloadThrottle {
    private final TimeSpan mMaxDelay;
    private final float mFactor;
    private final DownloadServiceStatisticsTracker mStatisticsTracker;
    private volatile boolean mIsThrottling = false;

    DownloadThrottle(@Nonnull final TimeSpan maxDelay, final float factor,
                     @Nonnull final DownloadServiceStatisticsTracker statisticsTracker) {
        mMaxDelay = Preconditions.checkNotNull(maxDelay, "maxDelay");
        mFactor = factor;
        mStatisticsTracker = Preconditions.checkNotNull(statisticsTracker, "statisticsTracker");
    }

    boolean isThrottling() {
        return mIsThrottling;
    }

    void setThrottling(final boolean isThrottling) {
        mIsThrottling = isThrottling;
    }

    long getDelayMillis(final long approximateSizeInBytes) {
        final float averageBps = mStatisticsTracker.getBandwidthStatistics().getAverage();
        if (!mIsThrottling || approximateSizeInBytes <= 0 || averageBps <= 0) {
            return 0;
        }
        final long delayMillis = (long) (approximateSizeInBytes * 8 * 1000L / averageBps * mFactor);
        return Math.min(delayMillis, mMaxDelay.getTotalMilliseconds());
    }
}
