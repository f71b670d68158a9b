package com.amazon.avod.media.downloadservice.internal;

import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * Keeps the throughput of the last few downloads and the buffer of the content that is playing.
 */
class DownloadServiceStatisticsTracker {
    /** The primary buffer before any playback reported one. */
    static final long NO_PRIMARY_BUFFER = -1;

    private final int mAverageCount;
    private final Deque<Long> mSamples = new ArrayDeque<>();
    private volatile long mBufferLengthInNanos = NO_PRIMARY_BUFFER;
    private BandwidthStatistics mStatistics = new BandwidthStatistics(0, 0, 0);

    DownloadServiceStatisticsTracker(final int averageCount) {
        Preconditions.checkArgument(averageCount > 0, "averageCount");
        mAverageCount = averageCount;
    }

    /**
     * Adds the throughput of a finished download; downloads that moved no bytes are skipped.
     */
    synchronized void updateBandwidthStatistics(@Nonnull final DownloadStatistics statistics) {
        final long throughput = statistics.getThroughput();
        if (statistics.getBytesProcessed() <= 0 || throughput <= 0) {
            return;
        }
        mSamples.addLast(throughput);
        if (mSamples.size() > mAverageCount) {
            mSamples.removeFirst();
        }
        long sum = 0;
        for (final long sample : mSamples) {
            sum += sample;
        }
        mStatistics = new BandwidthStatistics((float) sum / mSamples.size(), throughput, mSamples.size());
    }

    @Nonnull
    synchronized BandwidthStatistics getBandwidthStatistics() {
        return mStatistics;
    }

    void updateBufferLengthInNanos(final long bufferLengthInNanos) {
        mBufferLengthInNanos = bufferLengthInNanos;
    }

    /**
     * @return the last reported primary buffer, or {@link #NO_PRIMARY_BUFFER} when nothing plays.
     */
    long getBufferLengthInNanos() {
        return mBufferLengthInNanos;
    }
}
