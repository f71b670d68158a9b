/*
 * Holds the download, scheduling and predictor settings for a heuristics session, resolved once in
 * the constructor. Each value is read through the base class lookups under a named key, with the
 * matching getter of the given default config as fallback, and the getters then return the stored
 * fields. The two starting bandwidth bounds are converted between kilobits per second and bytes.
 * The two strategy names are kept as raw strings that only the validated getters turn into enum
 * ordinals, with a fallback.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Heuristics for scheduling, bandwidth prediction, latency prediction and upgrade.
 */
class FixedDownloadConfig extends HeuristicsConfigBase implements DownloadConfig {

    /**
     * Scheduler limits and how much per-fragment and per-attempt download history is retained.
     */
    private final int mMaxConcurrentRequests;
    private final int mMaxFutureIndexDownloadLimit;
    private final int mFragmentDownloadInfoRetention;
    private final int mFragmentDownloadAttemptInfoRetention;

    /**
     * Predictor windows: each observation window reads a request-window key and each sampling
     * window reads a fragment-window key, for both bandwidth and latency.
     */
    private final int mBandwidthAverageObservationWindow;
    private final int mBandwidthAverageSamplingWindow;
    private final int mBandwidthStdDevObservationWindow;
    private final int mBandwidthStdDevSamplingWindow;
    private final int mLatencyAverageObservationWindow;
    private final int mLatencyAverageSamplingWindow;
    private final int mLatencyStdDevObservationWindow;
    private final int mLatencyStdDevSamplingWindow;
    /**
     * Starting bandwidth bounds, stored in bytes even though their keys are in kilobits per
     * second.
     */
    private final int mMinAverageBandwidthToLoad;
    private final int mMaxAverageBandwidthToLoad;

    private final double mMinHeadRoomShare;
    private final double mMaxHeadRoomShare;
    private final double mHeadRoomShareStep;

    private final double mBaselineShare;
    private final int mBaselineFragmentOffset;

    private final double mUpgradeTolerableRate;
    private final int mConsumptionHeadPadding;

    private final int mBandwidthBaselineSampleWindow;
    private final int mBandwidthUpgradeSampleWindow;

    /**
     * Raw strategy names; they are not checked until getValidatedTimeoutStrategy or
     * getValidatedReviewDownloadProgressStrategy is called.
     */
    private final String mTimeoutCalculationStrategy;
    private final String mReviewDownloadProgressStrategy;

    private final int mFrontBufferFullnessForReviewDownloadProgress;
    private final int mMinPercentToContinueDownload;

    private final int mScaleFactorForBonusTimeout;

    /**
     * Every field is assigned exactly once from its key or from the default config, so later
     * changes to the maps or to the default do not reach this object.
     */
    FixedDownloadConfig(
            @Nonnull final Map<String, String> settingOverrides,
            @Nonnull final Map<String, String> playbackSettingOverrides,
            @Nonnull final DownloadConfig defaultConfig) {
        super(settingOverrides, playbackSettingOverrides);

        mMaxConcurrentRequests =
                getIntegerConfigValue("scheduler_maxConcurrentRequests",
                        defaultConfig.getMaxConcurrentRequests());
        mMaxFutureIndexDownloadLimit =
                getIntegerConfigValue("scheduler_maxFutureDownloadFragments",
                        defaultConfig.getMaxFutureIndexDownloadLimit());
        mFragmentDownloadInfoRetention =
                getIntegerConfigValue("retention_fragmentsToRetain",
                        defaultConfig.getFragmentDownloadInfoRetention());
        mFragmentDownloadAttemptInfoRetention =
                getIntegerConfigValue("retention_requestsPerFragmentToRetain",
                        defaultConfig.getFragmentDownloadAttemptInfoRetention());

        mBandwidthAverageObservationWindow =
                getIntegerConfigValue("bandwidthPredictor_averageRequestWindow",
                        defaultConfig.getBandwidthAverageObservationWindow());
        mBandwidthAverageSamplingWindow =
                getIntegerConfigValue("bandwidthPredictor_averageFragmentWindow",
                        defaultConfig.getBandwidthAverageSamplingWindow());
        mBandwidthStdDevObservationWindow =
                getIntegerConfigValue("bandwidthPredictor_stdDevRequestWindow",
                        defaultConfig.getBandwidthStdDevObservationWindow());
        mBandwidthStdDevSamplingWindow =
                getIntegerConfigValue("bandwidthPredictor_stdDevFragmentWindow",
                        defaultConfig.getBandwidthStdDevSamplingWindow());
        mLatencyAverageObservationWindow =
                getIntegerConfigValue("latencyPredictor_averageRequestWindow",
                        defaultConfig.getLatencyAverageObservationWindow());
        mLatencyAverageSamplingWindow =
                getIntegerConfigValue("latencyPredictor_averageFragmentWindow",
                        defaultConfig.getLatencyAverageSamplingWindow());
        mLatencyStdDevObservationWindow =
                getIntegerConfigValue("latencyPredictor_stdDevRequestWindow",
                        defaultConfig.getLatencyStdDevObservationWindow());
        mLatencyStdDevSamplingWindow =
                getIntegerConfigValue("latencyPredictor_stdDevFragmentWindow",
                        defaultConfig.getLatencyStdDevSamplingWindow());
        // The default, in bytes, is converted to kilobits and cast to int to serve as the fallback
        // for a kilobits-per-second key; the chosen value is then converted back to bytes and cast
        // to int. An unoverridden default therefore comes back in bytes, apart from anything lost
        // in the int casts.
        mMinAverageBandwidthToLoad =
                (int) DataUnit.KILOBITS.toBytes(
                        getIntegerConfigValue("bandwidthPredictor_minStartingBandwidthKbps",
                                (int) DataUnit.BYTES.toKiloBits(
                                        defaultConfig.getMinAverageBandwidthToLoad())));
        // Same kilobits-to-bytes round trip as the minimum above; the two bounds are read
        // independently of each other.
        mMaxAverageBandwidthToLoad =
                (int) DataUnit.KILOBITS.toBytes(
                        getIntegerConfigValue("bandwidthPredictor_maxStartingBandwidthKbps",
                                (int) DataUnit.BYTES.toKiloBits(
                                        defaultConfig.getMaxAverageBandwidthToLoad())));

        // Headroom minimum, maximum and step are each read from their own factor key, with no
        // relation between them enforced here.
        mMinHeadRoomShare =
                getDoubleConfigValue("bandwidthPredictor_minBandwidthHeadroomFactor",
                        defaultConfig.getMinHeadRoomShare());
        mMaxHeadRoomShare =
                getDoubleConfigValue("bandwidthPredictor_maxBandwidthHeadroomFactor",
                        defaultConfig.getMaxHeadRoomShare());
        mHeadRoomShareStep =
                getDoubleConfigValue("bandwidthPredictor_bandwidthHeadroomStepFactor",
                        defaultConfig.getHeadRoomShareStep());

        mBaselineShare =
                getDoubleConfigValue("bandwidthPredictor_bandwidthBaselineFactor",
                        defaultConfig.getBaselineShare());
        // The upgrade offset key sets the baseline fragment offset.
        mBaselineFragmentOffset =
                getIntegerConfigValue("scheduler_upgradeOffsetFragments",
                        defaultConfig.getBaselineFragmentOffset());

        mUpgradeTolerableRate =
                getDoubleConfigValue("download_upgradeTolerableRate",
                        defaultConfig.getUpgradeTolerableRate());
        // The empty-buffer skip count key sets the consumption head padding.
        mConsumptionHeadPadding =
                getIntegerConfigValue("scheduler_upgradeEmptyBufferSkipCountFragments",
                        defaultConfig.getConsumptionHeadPadding());

        mBandwidthBaselineSampleWindow =
                getIntegerConfigValue("download_bandwidthBaselineSampleWindow",
                        defaultConfig.getBandwidthBaselineSampleWindow());
        mBandwidthUpgradeSampleWindow =
                getIntegerConfigValue("download_bandwidthUpgradeSampleWindow",
                        defaultConfig.getBandwidthUpgradeSampleWindow());

        // Stored as given, so an unknown name is only detected when the matching validated getter
        // runs.
        mTimeoutCalculationStrategy =
                getStringConfigValue("download_timeoutCalculationStrategy",
                        defaultConfig.getTimeoutCalculationStrategy());

        mReviewDownloadProgressStrategy =
                getStringConfigValue("download_reviewDownloadProgressStrategy",
                        defaultConfig.getReviewDownloadProgressStrategy());

        mFrontBufferFullnessForReviewDownloadProgress =
                getIntegerConfigValue("download_frontBufferFullnessForReviewDownloadProgress",
                        defaultConfig.getFrontBufferFullnessForReviewDownloadProgress());

        mMinPercentToContinueDownload =
                getIntegerConfigValue("download_minPercentToContinueDownload",
                        defaultConfig.getMinPercentToContinueDownload());

        mScaleFactorForBonusTimeout =
                getIntegerConfigValue("download_scaleFactorForBonusTimeout",
                        defaultConfig.getScaleFactorForBonusTimeout());
    }

    @Override
    public int getMaxConcurrentRequests() {
        return mMaxConcurrentRequests;
    }

    @Override
    public int getMaxFutureIndexDownloadLimit() {
        return mMaxFutureIndexDownloadLimit;
    }

    @Override
    public int getFragmentDownloadInfoRetention() {
        return mFragmentDownloadInfoRetention;
    }

    @Override
    public int getFragmentDownloadAttemptInfoRetention() {
        return mFragmentDownloadAttemptInfoRetention;
    }

    @Override
    public int getBandwidthAverageObservationWindow() {
        return mBandwidthAverageObservationWindow;
    }

    @Override
    public int getBandwidthAverageSamplingWindow() {
        return mBandwidthAverageSamplingWindow;
    }

    @Override
    public int getBandwidthStdDevObservationWindow() {
        return mBandwidthStdDevObservationWindow;
    }

    @Override
    public int getBandwidthStdDevSamplingWindow() {
        return mBandwidthStdDevSamplingWindow;
    }

    @Override
    public int getLatencyAverageObservationWindow() {
        return mLatencyAverageObservationWindow;
    }

    @Override
    public int getLatencyAverageSamplingWindow() {
        return mLatencyAverageSamplingWindow;
    }

    @Override
    public int getLatencyStdDevObservationWindow() {
        return mLatencyStdDevObservationWindow;
    }

    @Override
    public int getLatencyStdDevSamplingWindow() {
        return mLatencyStdDevSamplingWindow;
    }

    /**
     * Returned in bytes, after the conversion from kilobits per second in the constructor.
     */
    @Override
    public int getMinAverageBandwidthToLoad() {
        return mMinAverageBandwidthToLoad;
    }

    @Override
    public int getMaxAverageBandwidthToLoad() {
        return mMaxAverageBandwidthToLoad;
    }

    @Override
    public double getMinHeadRoomShare() {
        return mMinHeadRoomShare;
    }

    @Override
    public double getMaxHeadRoomShare() {
        return mMaxHeadRoomShare;
    }

    @Override
    public double getHeadRoomShareStep() {
        return mHeadRoomShareStep;
    }

    @Override
    public double getBaselineShare() {
        return mBaselineShare;
    }

    @Override
    public int getBaselineFragmentOffset() {
        return mBaselineFragmentOffset;
    }

    @Override
    public double getUpgradeTolerableRate() {
        return mUpgradeTolerableRate;
    }

    @Override
    public int getConsumptionHeadPadding() {
        return mConsumptionHeadPadding;
    }

    @Override
    public int getBandwidthBaselineSampleWindow() {
        return mBandwidthBaselineSampleWindow;
    }

    @Override
    public int getBandwidthUpgradeSampleWindow() {
        return mBandwidthUpgradeSampleWindow;
    }

    /**
     * Returns the raw name without validation; getValidatedTimeoutStrategy gives a checked enum
     * ordinal.
     */
    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    /**
     * Maps the stored name to the TimeoutStrategy ordinal. Enum.valueOf is case-sensitive and
     * needs the exact constant name. A null name throws NullPointerException and any other
     * unmatched name throws IllegalArgumentException; both are logged and answered with the
     * FRAGMENT_DURATION ordinal. The result follows the enum's declaration order, so reordering
     * TimeoutStrategy changes the numbers returned.
     */
    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (NullPointerException | IllegalArgumentException e) {
            // The exception is logged rather than rethrown, so callers get a valid ordinal for any
            // stored name.
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            return TimeoutStrategy.FRAGMENT_DURATION.ordinal();
        }
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }

    /**
     * Same conversion as getValidatedTimeoutStrategy, applied to ReviewDownloadProgressStrategy.
     * It falls back to the NO_REVIEW_DOWNLOAD_PROGRESS ordinal for a null or unmatched name, so a
     * lowercase spelling of a valid constant also gets the fallback.
     */
    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            return ReviewDownloadProgressStrategy.NO_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    @Override
    public int getFrontBufferFullnessForReviewDownloadProgress() {
        return mFrontBufferFullnessForReviewDownloadProgress;
    }

    @Override
    public int getMinPercentToContinueDownload() {
        return mMinPercentToContinueDownload;
    }

    @Override
    public int getScaleFactorForBonusTimeout() {
        return mScaleFactorForBonusTimeout;
    }
}
