/*
 * Read-only contract for the download tuning values the DASH heuristics read; implementations
 * decide where each value comes from. Both strategies appear twice: as the configured name and as
 * a validated int form.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import javax.annotation.Nonnull;

/**
 * Download settings of the DASH heuristics: request concurrency, bandwidth and latency sampling
 * windows, head-room shares and the timeout and download-review strategies.
 */
public interface DownloadConfig {
    int getMaxConcurrentRequests();
    int getMaxFutureIndexDownloadLimit();
    int getFragmentDownloadInfoRetention();
    int getFragmentDownloadAttemptInfoRetention();
    /**
     * Bandwidth and latency each have an observation window and a sampling window, kept apart for
     * the average and the standard deviation.
     */
    int getBandwidthAverageObservationWindow();
    int getBandwidthAverageSamplingWindow();
    int getBandwidthStdDevObservationWindow();
    int getBandwidthStdDevSamplingWindow();
    int getLatencyAverageObservationWindow();
    int getLatencyAverageSamplingWindow();
    int getLatencyStdDevObservationWindow();
    int getLatencyStdDevSamplingWindow();
    int getMinAverageBandwidthToLoad();
    int getMaxAverageBandwidthToLoad();
    double getMinHeadRoomShare();
    double getMaxHeadRoomShare();
    double getHeadRoomShareStep();
    double getBaselineShare();
    int getBaselineFragmentOffset();
    double getUpgradeTolerableRate();
    int getConsumptionHeadPadding();
    int getBandwidthBaselineSampleWindow();
    int getBandwidthUpgradeSampleWindow();
    /**
     * The strategy name as configured; getValidatedTimeoutStrategy gives its int form.
     */
    @Nonnull
    String getTimeoutCalculationStrategy();
    int getValidatedTimeoutStrategy();
    /**
     * The name as configured; getValidatedReviewDownloadProgressStrategy gives its int form.
     */
    @Nonnull
    String getReviewDownloadProgressStrategy();
    int getValidatedReviewDownloadProgressStrategy();
    int getFrontBufferFullnessForReviewDownloadProgress();
    int getMinPercentToContinueDownload();
    int getScaleFactorForBonusTimeout();
}
