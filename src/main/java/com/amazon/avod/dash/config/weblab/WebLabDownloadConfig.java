/*
 * Serves DASH download-heuristics settings, each read by key from the weblab-backed base class
 * with a fallback default written in the getter. Integer settings pass through unchanged. Float
 * settings are widened to double. The two starting-bandwidth settings are converted from kilobits
 * to bytes per second. The two strategy settings are offered as raw names and as validated enum
 * ordinals, and an unknown name falls back to that strategy's default. One shared instance, bound
 * to a fixed experiment, is built lazily through a holder class.
 */
package com.amazon.avod.dash.config.weblab;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Weblab-driven download configuration for DASH heuristics. The keys are the ones the backend
 * heuristics settings use, so a weblab treatment and a backend setting name the same value.
 */
public class WebLabDownloadConfig extends WeblabEnabledMediaConfigBase implements DownloadConfig {

    /** Starting bandwidth bounds, in kilobits per second; the getters return bytes per second. */
    private static final Integer DEFAULT_MIN_STARTING_BANDWIDTH_KBPS = 1000;
    private static final Integer DEFAULT_MAX_STARTING_BANDWIDTH_KBPS = 5000;

    /**
     * Package-private so that a different Experiment, or null, can back the config. The base class
     * decides what a null experiment means for lookups.
     */
    WebLabDownloadConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    /**
     * Looks the experiment up from ExperimentManager at construction time, so the shared instance
     * reads it once, when the holder class is first loaded.
     */
    protected WebLabDownloadConfig() {
        this(ExperimentManager.getInstance().get("AIVPLAYERS_5445_58983"));
    }

    /**
     * Holder idiom: the JVM loads SingletonHolder on the first call here, and class initialisation
     * builds INSTANCE once, even across threads.
     */
    public static WebLabDownloadConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public int getMaxConcurrentRequests() {
        return getInteger("scheduler_maxConcurrentRequests", 2);
    }

    @Override
    public int getMaxFutureIndexDownloadLimit() {
        return getInteger("scheduler_maxFutureDownloadFragments", 10);
    }

    @Override
    public int getFragmentDownloadInfoRetention() {
        return getInteger("retention_fragmentsToRetain", 30);
    }

    @Override
    public int getFragmentDownloadAttemptInfoRetention() {
        return getInteger("retention_requestsPerFragmentToRetain", 3);
    }

    @Override
    public int getBandwidthAverageObservationWindow() {
        return getInteger("bandwidthPredictor_averageRequestWindow", 10);
    }

    @Override
    public int getBandwidthAverageSamplingWindow() {
        return getInteger("bandwidthPredictor_averageFragmentWindow", 5);
    }

    @Override
    public int getBandwidthStdDevObservationWindow() {
        return getInteger("bandwidthPredictor_stdDevRequestWindow", 10);
    }

    @Override
    public int getBandwidthStdDevSamplingWindow() {
        return getInteger("bandwidthPredictor_stdDevFragmentWindow", 5);
    }

    @Override
    public int getLatencyAverageObservationWindow() {
        return getInteger("latencyPredictor_averageRequestWindow", 10);
    }

    @Override
    public int getLatencyAverageSamplingWindow() {
        return getInteger("latencyPredictor_averageFragmentWindow", 5);
    }

    @Override
    public int getLatencyStdDevObservationWindow() {
        return getInteger("latencyPredictor_stdDevRequestWindow", 10);
    }

    @Override
    public int getLatencyStdDevSamplingWindow() {
        return getInteger("latencyPredictor_stdDevFragmentWindow", 5);
    }

    @Override
    public int getBaselineFragmentOffset() {
        return getInteger("scheduler_upgradeOffsetFragments", 2);
    }

    @Override
    public int getConsumptionHeadPadding() {
        return getInteger("scheduler_upgradeEmptyBufferSkipCountFragments", 1);
    }

    @Override
    public int getBandwidthBaselineSampleWindow() {
        return getInteger("download_bandwidthBaselineSampleWindow", 5);
    }

    @Override
    public int getBandwidthUpgradeSampleWindow() {
        return getInteger("download_bandwidthUpgradeSampleWindow", 3);
    }

    @Override
    public int getFrontBufferFullnessForReviewDownloadProgress() {
        return getInteger("download_frontBufferFullnessForReviewDownloadProgress", 10);
    }

    @Override
    public int getMinPercentToContinueDownload() {
        return getInteger("download_minPercentToContinueDownload", 50);
    }

    @Override
    public int getScaleFactorForBonusTimeout() {
        return getInteger("download_scaleFactorForBonusTimeout", 2);
    }

    @Override
    public double getMinHeadRoomShare() {
        // getFloat yields a float that is widened to double, so a default such as 0.05f comes back
        // as about 0.0500000007, not exactly 0.05. The same holds for every share getter below.
        return getFloat("bandwidthPredictor_minBandwidthHeadroomFactor", 0.5f);
    }

    @Override
    public double getMaxHeadRoomShare() {
        return getFloat("bandwidthPredictor_maxBandwidthHeadroomFactor", 0.9f);
    }

    @Override
    public double getHeadRoomShareStep() {
        return getFloat("bandwidthPredictor_bandwidthHeadroomStepFactor", 0.05f);
    }

    @Override
    public double getBaselineShare() {
        return getFloat("bandwidthPredictor_bandwidthBaselineFactor", 0.8f);
    }

    @Override
    public double getUpgradeTolerableRate() {
        return getFloat("download_upgradeTolerableRate", 0.1f);
    }

    @Override
    public int getMinAverageBandwidthToLoad() {
        // Converts kilobits to bytes per second by multiplying by 1000 for bits and then dividing
        // by 8. The default of 1000 kbps gives 1000 * 1000 / 8 = 125000. Integer division drops
        // any remainder.
        return getInteger("bandwidthPredictor_minStartingBandwidthKbps", DEFAULT_MIN_STARTING_BANDWIDTH_KBPS) * 1000 / 8;
    }

    @Override
    public int getMaxAverageBandwidthToLoad() {
        // Same conversion as the minimum: the default of 5000 kbps gives 5000 * 1000 / 8 = 625000
        // bytes per second.
        return getInteger("bandwidthPredictor_maxStartingBandwidthKbps", DEFAULT_MAX_STARTING_BANDWIDTH_KBPS) * 1000 / 8;
    }

    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        // Returns the configured name unvalidated; getValidatedTimeoutStrategy turns it into a
        // number.
        return getString("download_timeoutCalculationStrategy", TimeoutStrategy.FRAGMENT_DURATION.name());
    }

    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            // valueOf needs the exact, case-sensitive constant name, so "fragment_duration" would
            // throw. The ordinal is the constant's position in TimeoutStrategy, so reordering that
            // enum changes the number handed on.
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (final IllegalArgumentException e) {
            // Falls back to FRAGMENT_DURATION, the same default the string getter uses, so an
            // unrecognised name behaves like an unset one apart from the log entry.
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            return TimeoutStrategy.FRAGMENT_DURATION.ordinal();
        }
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        return getString("download_reviewDownloadProgressStrategy",
                ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.name());
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            // Same exact-name match and ordinal rule as the timeout strategy; an unknown name
            // falls back to NO_REVIEW_DOWNLOAD_PROGRESS.
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (final IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            return ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    private static final class SingletonHolder {
        private static final WebLabDownloadConfig INSTANCE = new WebLabDownloadConfig();
    }
}
