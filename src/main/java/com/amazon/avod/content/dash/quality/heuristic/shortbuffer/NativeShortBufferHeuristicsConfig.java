/*
 * Declares read-only getters for the settings of the native short buffer heuristics. The settings
 * cover concurrent request counts, download timeouts and reserved time in nanoseconds, confidence
 * bounds with a start value and a step, a fragment size overhead, paired X and Y double arrays for
 * several graphs, a start video bitrate, a latency sample count, and strategy settings given both
 * as a string and as a validated int. The interface holds no state and needs no order of calls.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import javax.annotation.Nonnull;

/**
 * Read access to the settings of the native short buffer heuristics.
 */
public interface NativeShortBufferHeuristicsConfig {
    int getAudioSubtitleConcurrentDownloadRequests();
    int getVideoConcurrentDownloadRequests();
    int getNumberOfFutureFragmentsToCheck();
    long getAudioSubtitleDownloadTimeoutNanos();
    long getMinVideoDownloadTimeoutNanos();
    long getMaxVideoDownloadTimeoutNanos();
    long getVideoDownloadReservedTimeNanos();
    float getMinConfidence();
    float getMaxConfidence();
    float getStartConfidence();
    float getConfidenceStep();
    float getFragmentSizeOverhead();
    double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue();
    double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue();
    double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue();
    double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue();
    int getStartVideoBitrateBitsPerSecond();
    double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue();
    double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue();
    long getUnReviewTimeNanos();
    long getVideoDownloadTimeoutWhenNotPlayingNanos();
    int getNumberOfLatencySamples();
    @Nonnull
    String getTimeoutCalculationStrategy();
    int getValidatedTimeoutStrategy();
    @Nonnull
    String getReviewDownloadProgressStrategy();
    int getValidatedReviewDownloadProgressStrategy();
    long getBufferThresholdToRestrictConcurrentDownloadsMillis();
}
