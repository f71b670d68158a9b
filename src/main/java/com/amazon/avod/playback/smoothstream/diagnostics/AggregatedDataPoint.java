package com.amazon.avod.playback.smoothstream.diagnostics;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nonnull;

/**
 * The network measures the QoE evaluator had aggregated when a video fragment arrived, and the QoE
 * value it gave for them.
 */
public class AggregatedDataPoint extends DataPoint {
    private final int mAggregatedBandwidthBps;
    private final int mAggregatedLatencyMillis;
    private final float mQoeValue;

    public AggregatedDataPoint(@Nonnull final TimeSpan timeStamp, final int aggregatedBandwidthBps,
            final int aggregatedLatencyMillis, final float qoeValue) {
        super(timeStamp);
        mAggregatedBandwidthBps = aggregatedBandwidthBps;
        mAggregatedLatencyMillis = aggregatedLatencyMillis;
        mQoeValue = qoeValue;
    }

    public int getAggregatedBandwidthBps() {
        return mAggregatedBandwidthBps;
    }

    public int getAggregatedLatencyMillis() {
        return mAggregatedLatencyMillis;
    }

    public float getQoeValue() {
        return mQoeValue;
    }
}
