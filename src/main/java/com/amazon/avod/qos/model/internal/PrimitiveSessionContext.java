package com.amazon.avod.qos.model.internal;

import com.amazon.avod.qos.internal.SummaryStats;
import com.amazon.avod.qos.internal.WindowedSummaryStats;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.annotations.VisibleForTesting;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds streaming statistics and knows how to update QoS event builders with information about the
 * current playback.
 */
public class PrimitiveSessionContext {
    /**
     * These are the window lengths for the windowed aggregators. Per-event metrics read the
     * windowed means; session metrics read the unbounded SummaryStats.
     */
    private static final int BANDWIDTH_WINDOW_LENGTH = 32;
    private static final int FRAMERATE_WINDOW_LENGTH = 256;

    /**
     * These stay null until a setter is called, and are then passed through unchanged as the
     * from/to timecodes.
     */
    private Long mFinalPlaybackIndexSeconds = null;
    private Long mInitialPlaybackIndexSeconds = null;

    private int mFatalErrorCount = 0;
    private long mBytesStreamed = 0;

    // Bitrate shift data
    private int mUpshiftCount = 0;
    private int mDownshiftCount = 0;

    // Playback performance data
    private int mTotalDroppedFrames = 0;
    /**
     * This holds the latest reported value and is overwritten, not summed. mTotalDroppedFrames is
     * the caller's own cumulative count.
     */
    private int mDroppedFrames = 0;
    private final WindowedSummaryStats mFrameRateWindow;

    // User activity data
    private int mSeekForwardCount = 0;
    private int mSeekBackwardsCount = 0;
    private int mPauseCount = 0;
    private int mBufferCount = 0;

    // Streaming statistic aggregators
    private final SummaryStats mBandwidth;
    private final WindowedSummaryStats mBandwidthWindow;
    private final SummaryStats mBitrate;
    private final SummaryStats mBufferFullness;
    private final SummaryStats mDownloadTime;
    private final SummaryStats mMaxBuffer;
    private final SummaryStats mFrameRate;

    // Random ID identifying this streaming session
    private final String mPrimitiveSessionId;

    /**
     * Used to produce instances of {@link PrimitiveSessionContext}
     */
    public static final Factory FACTORY = new Factory();

    /**
     * Produces instances of {@link PrimitiveSessionContext}
     */
    public static class Factory {
        /**
         * @return A new instance of {@link PrimitiveSessionContext}
         */
        public PrimitiveSessionContext createContext() {
            return new PrimitiveSessionContext();
        }

        /**
         * Protected, so code outside the package gets instances through FACTORY or a subclass that
         * overrides createContext.
         */
        protected Factory() { }
    }

    /**
     * Every context starts with empty aggregators and its own random session ID.
     */
    private PrimitiveSessionContext() {
        this(new SummaryStats(), new SummaryStats(), new SummaryStats(), new SummaryStats(),
             new SummaryStats(), new SummaryStats(), new WindowedSummaryStats(BANDWIDTH_WINDOW_LENGTH),
             new WindowedSummaryStats(FRAMERATE_WINDOW_LENGTH), UUID.randomUUID().toString());
    }

    /**
     * Lets tests inject aggregators and a fixed session ID. No null checks are made on them here.
     */
    @VisibleForTesting
    PrimitiveSessionContext(@Nonnull final SummaryStats bandwidth,
            @Nonnull final SummaryStats bitrate,
            @Nonnull final SummaryStats bufferFullness,
            @Nonnull final SummaryStats downloadTime,
            @Nonnull final SummaryStats maxBuffer,
            @Nonnull final SummaryStats frameRate,
            @Nonnull final WindowedSummaryStats bandwidthWindow,
            @Nonnull final WindowedSummaryStats frameRateWindow,
            @Nonnull final String primitiveSessionId) {
        mBandwidth = bandwidth;
        mBitrate = bitrate;
        mBufferFullness = bufferFullness;
        mDownloadTime = downloadTime;
        mMaxBuffer = maxBuffer;
        mPrimitiveSessionId = primitiveSessionId;
        mFrameRate = frameRate;
        mBandwidthWindow = bandwidthWindow;
        mFrameRateWindow = frameRateWindow;
    }

    /**
     * Updates the current internal data with new streaming statistics.
     *
     * @param bandwidth Current bandwidth estimate
     * @param bitrate Current streaming bitrate
     * @param bufferFullness Current buffer fullness
     * @param downloadTime Time it took to download the most recent buffer
     * @param maxBuffer Maximum buffer size
     * @param bytesStreamed Number of bytes downloaded since the last time this function was called
     */
    public void updateStreamingStatistics(final long bandwidth, final long bitrate, final long bufferFullness,
                                          final long downloadTime, final long maxBuffer, final long bytesStreamed) {
        // Bandwidth feeds both the whole-session stats and the window. Removing either append
        // changes avgBandwidth or downloadBandwidth respectively.
        mBandwidth.append(bandwidth);
        mBandwidthWindow.append(bandwidth);
        mBitrate.append(bitrate);
        mBufferFullness.append(bufferFullness);
        mDownloadTime.append(downloadTime);
        mMaxBuffer.append(maxBuffer);
        // bytesStreamed is a delta since the last call and is accumulated. Passing a running total
        // instead would count bytes more than once.
        mBytesStreamed += bytesStreamed;
    }

    /**
     * Increments seek events counter
     */
    public void incrementSeekForwardCount() {
        mSeekForwardCount++;
    }

    /**
     * Increments seek events counter
     */
    public void incrementSeekBackwardsCount() {
        mSeekBackwardsCount++;
    }

    /**
     * Increments error events counter
     */
    public void incrementErrorCount() {
        mFatalErrorCount++;
    }

    /**
     * Increments upshift events counter
     */
    public void incrementUpshiftCount() {
        mUpshiftCount++;
    }

    /**
     * Increments downshift events counter
     */
    public void incrementDownshiftCount() {
        mDownshiftCount++;
    }

    /**
     * Increments buffering events counter
     */
    public void incrementBufferCount() {
        mBufferCount++;
    }

    /**
     * Increases the times the user paused display of the video.
     */
    public void incrementPauseCount() {
        mPauseCount++;
    }

    /**
     * Set the initial playback index when the session started.
     *
     * @param initialPlaybackIndexSeconds The current index when playback began, or null.
     */
    public void setInitialPlaybackIndexSeconds(final Long initialPlaybackIndexSeconds) {
        mInitialPlaybackIndexSeconds = initialPlaybackIndexSeconds;
    }

    /**
     * Set the final playback index when the session ended.
     *
     * @param finalPlaybackIndexSeconds The index when playback ended, or null.
     */
    public void setFinalPlaybackIndexSeconds(@Nullable final Long finalPlaybackIndexSeconds) {
        mFinalPlaybackIndexSeconds = finalPlaybackIndexSeconds;
    }

    /**
     * Get the playback index when the session ended.
     *
     * @return The final playback index in seconds.
     */
    @Nullable
    public Long getFinalPlaybackIndexSeconds() {
        return mFinalPlaybackIndexSeconds;
    }

    /**
     * Updates performance data
     *
     * @param droppedFrames The most recent count of frames dropped
     * @param totalDroppedFrames The cumulative count of dropped frames
     * @param currentFramerate The current frame per second output rate
     */
    public void updatePerformanceData(final int droppedFrames, final int totalDroppedFrames, final double currentFramerate) {
        // Both counts replace the previous values rather than adding to them. The caller supplies
        // the cumulative total itself.
        mTotalDroppedFrames = totalDroppedFrames;
        mDroppedFrames = droppedFrames;

        // The same sample goes to the window (avgStreamingFrameRate) and the whole-session stats
        // (avgFrameRate and stddevFrameRate).
        mFrameRateWindow.append(currentFramerate);
        mFrameRate.append(currentFramerate);
    }

    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }

    /**
     * Update session-specific fields to the provided event builder
     *
     * @param event The event builder to which session-specific fields will be added
     */
    public void buildCommonMetrics(@Nonnull final MetricsBuilder event) {
        // Per-event metrics use the windowed means for frame rate and bandwidth, not the
        // whole-session ones.
        event.avgStreamingFrameRate(mFrameRateWindow.getArithmeticMeanOrNull())
                .bytesStreamed(mBytesStreamed)
                .downloadBandwidth(mBandwidthWindow.getArithmeticMeanOrNull())
                .droppedFrames(mDroppedFrames)
                .errorCount(mFatalErrorCount)
                .primitiveSessionId(mPrimitiveSessionId);
        // The same random ID is reported under both primitiveSessionId and streamingSessionId.
        event.streamingSessionId(mPrimitiveSessionId);
    }

    /**
     * Update session-specific fields to the provided event builder
     *
     * @param event The event builder to which session-specific fields will be added
     */
    public void buildSessionMetrics(@Nonnull final MetricsBuilder event) {
        // Session metrics use the whole-session aggregators. The timecodes are null if the setters
        // were never called.
        event.avgBandwidth(mBandwidth.getArithmeticMeanOrNull())
                .avgBufferFullness(mBufferFullness.getArithmeticMeanOrNull())
                .avgDownloadTime(mDownloadTime.getArithmeticMeanOrNull())
                .avgFragmentBitrate(mBitrate.getArithmeticMeanOrNull())
                .avgFrameRate(mFrameRate.getArithmeticMeanOrNull())
                .avgMaxBufferSize(mMaxBuffer.getArithmeticMeanOrNull())
                .bufferCount(mBufferCount)
                .downshiftCount(mDownshiftCount)
                .droppedFrameCount(mTotalDroppedFrames)
                .ffCount(mSeekForwardCount)
                .fromTimecode(mInitialPlaybackIndexSeconds)
                .pauseCount(mPauseCount)
                .rewCount(mSeekBackwardsCount)
                .stddevBandwidth(mBandwidth.getStandardDeviationOrNull())
                .stddevBufferFullness(mBufferFullness.getStandardDeviationOrNull())
                .stddevDownloadTime(mDownloadTime.getStandardDeviationOrNull())
                .stddevFragmentBitrate(mBitrate.getStandardDeviationOrNull())
                .stddevFrameRate(mFrameRate.getStandardDeviationOrNull())
                .stddevMaxBufferSize(mMaxBuffer.getStandardDeviationOrNull())
                .toTimecode(mFinalPlaybackIndexSeconds)
                .upshiftCount(mUpshiftCount);
    }
}
