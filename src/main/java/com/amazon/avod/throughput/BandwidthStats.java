package com.amazon.avod.throughput;

import android.net.TrafficStats;

import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Utility that collects trafficStats for a process (default) and average/deviation for throughput.
 */
public class BandwidthStats {
    /**
     * Holds the value -1.
     */
    public static final int INVALID_APP_UID = -1;

    /* Default is to collects trafficStats based on process, instead of all applications. */
    private final TrafficSampleCollector mTrafficSampleCollector;
    private final IntRollingStatisticsAggregator mBandwidthBpsAggregator;

    private final IntRollingStatisticsAggregator mPredictionErrorAggregator;
    private final int mTimeStepToCollectSampleMillis;

    /**
     * Guarded by mMutex. Null means sampling is not running, and stop() resets it to null so
     * start() may run again.
     */
    private ScheduledExecutorService mScheduledExecutor;

    private final Object mMutex = new Object();

    /**
     * Checks if the current device is supported.
     *
     * @return if the current device is supported.
     */
    public static boolean isSupported() {
        // TrafficStats reports UNSUPPORTED when the device keeps no traffic counters.
        return (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED);
    }

    /**
     * Checks traffic stats supported or not.
     *
     * @return true if TrafficStats is supported on the device, otherwise false is returned.
     */
    public boolean checkTrafficStatsSupport() {
        return (TrafficStats.getTotalRxBytes() != TrafficStats.UNSUPPORTED);
    }

    BandwidthStats(@Nonnull final TrafficSampleCollector trafficSampleCollector,
            @Nonnull final IntRollingStatisticsAggregator bandwidthBpsAggregator,
            final int timeStepToCollectSampleMillis,
            @Nonnull final IntRollingStatisticsAggregator predictionErrorAggregator) {
        mTrafficSampleCollector = Preconditions.checkNotNull(trafficSampleCollector, "trafficSampleCollector");
        mBandwidthBpsAggregator = Preconditions.checkNotNull(bandwidthBpsAggregator, "bandwidthBpsAggregator");
        mPredictionErrorAggregator = Preconditions.checkNotNull(predictionErrorAggregator, "predictionErrorAggregator");
        // Used as the sampling period in milliseconds by scheduleAtFixedRate.
        mTimeStepToCollectSampleMillis = timeStepToCollectSampleMillis;
    }

    /**
     * Gets a new BandwidthStats.
     *
     * @param appUid application unique id assigned when installed.
     * @return New BandwidthStats instance configured with the provided parameters
     */
    public static BandwidthStats newInstance(final int appUid) {
        final BandwidthStatsConfig config = BandwidthStatsConfig.getInstance();
        // Both aggregators share one rolling window size from config.
        final int rollingAverageSize = config.getNumberOfSamples();
        final IntRollingStatisticsAggregator bandwidthBpsAggregator
                = new IntRollingStatisticsAggregator(rollingAverageSize);
        final IntRollingStatisticsAggregator predictionErrorAggregator
                = new IntRollingStatisticsAggregator(rollingAverageSize);
        final int timeStepToCollectSampleMillis = config.getTimeStepToCollectSampleMills();
        final int sampleBottomThresholdBps = config.getSampleBottomThresholdBps();
        // A uid of -1 makes the collector measure throughput for all applications
        final TrafficSampleCollector trafficSampleCollector = config.monitorAllApplicationsThroughput()
                ? new TrafficSampleCollector(-1,
                                bandwidthBpsAggregator,
                                predictionErrorAggregator,
                                timeStepToCollectSampleMillis,
                                sampleBottomThresholdBps)
                : new TrafficSampleCollector(appUid,
                                bandwidthBpsAggregator,
                                predictionErrorAggregator,
                                timeStepToCollectSampleMillis,
                                sampleBottomThresholdBps);
        return new BandwidthStats(trafficSampleCollector, bandwidthBpsAggregator,
                        timeStepToCollectSampleMillis, predictionErrorAggregator);
    }

    /**
     * Starts collecting traffic stats samples at the specified frequency.  It is illegal to start this twice without
     * having previously called stop.
     */
    public void start() {
        synchronized (mMutex) {
            Preconditions.checkState(mScheduledExecutor == null, "Cannot start twice");
            // A single thread means sampling runs never overlap.
            mScheduledExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "BWStatsScheduler")
                    .withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                    .build();
            // The first sample runs immediately. The period must be positive, or
            // scheduleAtFixedRate throws. If one run throws, later runs are suppressed.
            mScheduledExecutor.scheduleAtFixedRate(mTrafficSampleCollector, 0, mTimeStepToCollectSampleMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops collecting traffic state samples.  Does nothing if it's not running.
     */
    public void stop() {
        synchronized (mMutex) {
            if (mScheduledExecutor != null) {
                // shutdownNow interrupts a sample in progress and drops pending runs.
                mScheduledExecutor.shutdownNow();
                mScheduledExecutor = null;
            }
        }
    }

    /**
     * Returns the average bandwidth in bits per second.
     *
     * @return the average bandwidth in bits per second
     */
    public int getAvgBandwidthBps() {
        return mBandwidthBpsAggregator.getAverage();
    }

    /**
     * Returns the standard deviation in bits per second.
     *
     * @return the standard deviation in bits per second
     */
    public int getStdBandwidthBps() {
        return mBandwidthBpsAggregator.getStandardDeviation();
    }

    /**
     * Returns the average bandwidth absolute prediction error in bits per second.
     *
     * @return the average bandwidth prediction error absolute value in bits per second
     */
    public int getAvgBandwidthPredictionErrorBps() {
        return mPredictionErrorAggregator.getAverage();
    }
}
