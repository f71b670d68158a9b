package com.amazon.avod.throughput;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import javax.annotation.Nonnull;

/**
 * Settings of {@link BandwidthStats}: how often traffic is sampled, how many samples the averages
 * cover, and which samples count.
 */
public final class BandwidthStatsConfig extends ConfigBase {
    private static final BandwidthStatsConfig INSTANCE = new BandwidthStatsConfig();

    private final ConfigurationValue<Integer> mNumberOfSamples;
    private final ConfigurationValue<Integer> mTimeStepToCollectSampleMillis;
    private final ConfigurationValue<Integer> mSampleBottomThresholdBps;
    private final ConfigurationValue<Boolean> mMonitorAllApplicationsThroughput;

    @Nonnull
    public static BandwidthStatsConfig getInstance() {
        return INSTANCE;
    }

    private BandwidthStatsConfig() {
        super("BandwidthStatsConfig");
        mNumberOfSamples = newIntConfigValue("bandwidthStats_numberOfSamples", 10, ConfigType.SERVER);
        mTimeStepToCollectSampleMillis = newIntConfigValue("bandwidthStats_timeStepToCollectSampleMillis", 1000, ConfigType.SERVER);
        mSampleBottomThresholdBps = newIntConfigValue("bandwidthStats_sampleBottomThresholdBps", 100000, ConfigType.SERVER);
        mMonitorAllApplicationsThroughput = newBooleanConfigValue("bandwidthStats_monitorAllApplicationsThroughput", false, ConfigType.SERVER);
    }

    /**
     * @return how many samples the rolling averages cover.
     */
    public int getNumberOfSamples() {
        return mNumberOfSamples.getValue();
    }

    /**
     * @return the time between two samples, in milliseconds.
     */
    public int getTimeStepToCollectSampleMills() {
        return mTimeStepToCollectSampleMillis.getValue();
    }

    /**
     * @return samples below this many bits per second (idle periods) are left out.
     */
    public int getSampleBottomThresholdBps() {
        return mSampleBottomThresholdBps.getValue();
    }

    /**
     * @return true to measure the traffic of all applications instead of this one.
     */
    public boolean monitorAllApplicationsThroughput() {
        return mMonitorAllApplicationsThroughput.getValue();
    }
}
