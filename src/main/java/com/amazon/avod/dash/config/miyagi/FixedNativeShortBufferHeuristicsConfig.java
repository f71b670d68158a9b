/*
 * Holds a fixed set of heuristic settings that are resolved once in the constructor and then
 * returned by the interface's getters. Each value is looked up by an sbh_ prefixed key through the
 * helpers inherited from HeuristicsConfigBase: the override map first, then the app load map. If
 * neither gives a usable value, the matching getter on the defaults object supplies it. Numbers
 * and strings go into final fields. The three graph settings are held as HeuristicsGraph objects,
 * and separate getters expose their X and Y arrays. The two strategy strings are kept raw and are
 * mapped to enum ordinals only when the validated getters are called.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.dash.quality.heuristic.HeuristicsGraph;
import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.NativeShortBufferHeuristicsConfig;
import com.amazon.avod.util.DLog;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Fixed native short buffer heuristic config.
 * Values are read once at construction from overrides and app load values,
 * falling back to the given defaults.
 */
class FixedNativeShortBufferHeuristicsConfig extends HeuristicsConfigBase implements NativeShortBufferHeuristicsConfig {

    /**
     * Concurrency and fragment counts. Like every field here, they are final and do not change
     * after construction.
     */
    private final int mAudioSubtitleConcurrentDownloadRequests;
    private final int mVideoConcurrentDownloadRequests;
    private final int mNumberOfFutureFragmentsToCheck;
    /**
     * Time values in this block are nanoseconds, held as long.
     */
    private final long mAudioSubtitleDownloadTimeoutNanos;
    private final long mMinVideoDownloadTimeoutNanos;
    private final long mMaxVideoDownloadTimeoutNanos;
    private final long mVideoDownloadReservedTimeNanos;
    /**
     * These values are parsed with Float.parseFloat, so inputs such as "0.5" or "1e-1" are
     * accepted.
     */
    private final float mMinConfidence;
    private final float mMaxConfidence;
    private final float mStartConfidence;
    private final float mConfidenceStep;
    private final float mFragmentSizeOverhead;
    /**
     * Each graph pairs an X array with a Y array. It is either parsed from one config string or
     * rebuilt from the two default arrays.
     */
    private final HeuristicsGraph mBufferDurationMillisToDrainedBandwidthRatioGraph;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraph;
    private final int mStartVideoBitrateBitsPerSecond;
    private final HeuristicsGraph mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying;
    private final long mUnReviewTimeNanos;
    private final long mVideoDownloadTimeoutWhenNotPlayingNanos;

    /** Number of the most recent download samples with latency information to consider. */
    private final int mNumberOfLatencySamples;
    /** Timeout calculation strategy. */
    private final String mTimeoutCalculationStrategy;
    /** Review download progress check strategy. */
    private final String mReviewDownloadProgressStrategy;
    /** Buffer threshold to restrict concurrent downloads */
    private final long mBufferThresholdToRestrictConcurrentDownloadsMillis;

    /**
     * Every lookup happens here, once, so later changes to either map do not reach the primitive
     * and String fields. The defaults object's getter is called for every key, even when a map
     * holds the key. The defaults object must therefore be non-null.
     */
    FixedNativeShortBufferHeuristicsConfig(final Map<String, String> overriddenValues,
                                                  final Map<String, String> appLoadValues,
                                                  final NativeShortBufferHeuristicsConfig defaults
    ) {
        // Stores and null-checks both maps. The get*ConfigValue calls below read those maps, so
        // this call must come first.
        super(overriddenValues, appLoadValues);
        // Example: an override of "4" gives 4. An override of "four" logs a warning and yields the
        // default, even if the app load map holds a valid number, because the override string is
        // chosen before parsing.
        this.mAudioSubtitleConcurrentDownloadRequests =
                getIntegerConfigValue("sbh_audioSubtitleConcurrentDownloadRequests", defaults.getAudioSubtitleConcurrentDownloadRequests());
        this.mVideoConcurrentDownloadRequests =
                getIntegerConfigValue("sbh_videoConcurrentDownloadRequests", defaults.getVideoConcurrentDownloadRequests());
        this.mNumberOfFutureFragmentsToCheck =
                getIntegerConfigValue("sbh_numberOfFutureFragmentsToCheck", defaults.getNumberOfFutureFragmentsToCheck());
        this.mAudioSubtitleDownloadTimeoutNanos =
                getLongConfigValue("sbh_audioSubtitleDownloadTimeoutNanos", defaults.getAudioSubtitleDownloadTimeoutNanos());

        this.mMinVideoDownloadTimeoutNanos =
                getLongConfigValue("sbh_minVideoDownloadTimeoutNanos", defaults.getMinVideoDownloadTimeoutNanos());
        this.mMaxVideoDownloadTimeoutNanos =
                getLongConfigValue("sbh_maxVideoDownloadTimeoutNanos", defaults.getMaxVideoDownloadTimeoutNanos());

        this.mVideoDownloadReservedTimeNanos =
                getLongConfigValue("sbh_videoDownloadReservedTimeNanos", defaults.getVideoDownloadReservedTimeNanos());

        this.mMinConfidence =
                getFloatConfigValue("sbh_minConfidence", defaults.getMinConfidence());
        this.mMaxConfidence =
                getFloatConfigValue("sbh_maxConfidence", defaults.getMaxConfidence());
        this.mStartConfidence =
                getFloatConfigValue("sbh_startConfidence", defaults.getStartConfidence());
        this.mConfidenceStep =
                getFloatConfigValue("sbh_confidenceStep", defaults.getConfidenceStep());
        this.mFragmentSizeOverhead =
                getFloatConfigValue("sbh_fragmentSizeOverhead", defaults.getFragmentSizeOverhead());

        // Falls back to a graph built from the defaults' X and Y arrays in three cases: the key is
        // absent, the string fails to parse, or it parses to zero X values.
        this.mBufferDurationMillisToDrainedBandwidthRatioGraph =
                getHeuristicsGraphConfigValue("sbh_bufferDurationMillisToDrainedBandwidthRatioGraph",
                defaults.getBufferDurationMillisToDrainedBandwidthRatioXVvalue(),
                defaults.getBufferDurationMillisToDrainedBandwidthRatioYVvalue());

        this.mBandwidthKbpsToDrainedBandwidthRatioGraph =
                getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraph",
                defaults.getBandwidthKbpsToDrainedBandwidthRatioGraphXValue(),
                defaults.getBandwidthKbpsToDrainedBandwidthRatioGraphYValue());

        this.mStartVideoBitrateBitsPerSecond =
                getIntegerConfigValue("sbh_startVideoBitrateBitsPerSecond", defaults.getStartVideoBitrateBitsPerSecond());

        this.mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying =
                getHeuristicsGraphConfigValue("sbh_bandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying",
                        defaults.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue(),
                        defaults.getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue());
        this.mUnReviewTimeNanos =
                getLongConfigValue("sbh_unReviewTimeNanos", defaults.getUnReviewTimeNanos());
        this.mVideoDownloadTimeoutWhenNotPlayingNanos =
                getLongConfigValue("sbh_videoDownloadTimeoutWhenNotPlayingNanos",
                        defaults.getVideoDownloadTimeoutWhenNotPlayingNanos());
        this.mNumberOfLatencySamples =
                getIntegerConfigValue("sbh_numberOfLatencySamples",
                        defaults.getNumberOfLatencySamples());
        // Stored unvalidated. getValidatedTimeoutStrategy maps it to an enum ordinal on each call.
        this.mTimeoutCalculationStrategy =
                getStringConfigValue("sbh_timeoutCalculationStrategy",
                        defaults.getTimeoutCalculationStrategy());
        this.mReviewDownloadProgressStrategy =
                getStringConfigValue("sbh_reviewDownloadProgressStrategy",
                        defaults.getReviewDownloadProgressStrategy());
        // Unlike the nanosecond timeouts above, this threshold is in milliseconds.
        this.mBufferThresholdToRestrictConcurrentDownloadsMillis =
                getLongConfigValue("sbh_bufferThresholdToRestrictConcurrentDownloadsMillis",
                                   defaults.getBufferThresholdToRestrictConcurrentDownloadsMillis());
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests;
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests;
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck;
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos() {
        return mAudioSubtitleDownloadTimeoutNanos;
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos() {
        return mMinVideoDownloadTimeoutNanos;
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos() {
        return mMaxVideoDownloadTimeoutNanos;
    }

    @Override
    public long getVideoDownloadReservedTimeNanos() {
        return mVideoDownloadReservedTimeNanos;
    }

    @Override
    public float getMinConfidence() {
        return mMinConfidence;
    }

    @Override
    public float getMaxConfidence() {
        return mMaxConfidence;
    }

    @Override
    public float getStartConfidence() {
        return mStartConfidence;
    }

    @Override
    public float getConfidenceStep() {
        return mConfidenceStep;
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead;
    }

    /**
     * The graph getters delegate to the stored HeuristicsGraph. As a result, the X and Y arrays of
     * one graph always come from the same source, either parsed or default.
     */
    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue() {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.getXValues();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue() {
        return mBufferDurationMillisToDrainedBandwidthRatioGraph.getYValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraph.getYValues();
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond() {
        return mStartVideoBitrateBitsPerSecond;
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getXValues();
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue() {
        return mBandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlaying.getYValues();
    }

    @Override
    public long getUnReviewTimeNanos() {
        return mUnReviewTimeNanos;
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos() {
        return mVideoDownloadTimeoutWhenNotPlayingNanos;
    }

    @Override
    public int getNumberOfLatencySamples() {
        return mNumberOfLatencySamples;
    }

    @Override
    public @Nonnull String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy;
    }

    /**
     * Turns the stored string into a TimeoutStrategy ordinal. valueOf needs an exact,
     * case-sensitive constant name; any other string, or null, is caught, logged and replaced by
     * BUFFERED_DURATION. The lookup and any logging repeat on every call. Callers receive a
     * position rather than a name, so reordering the enum's constants changes the returned
     * numbers.
     */
    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            return TimeoutStrategy.BUFFERED_DURATION.ordinal();
        }
    }

    @Override
    public @Nonnull String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy;
    }

    /**
     * Follows the same pattern as getValidatedTimeoutStrategy. Unknown or null names fall back to
     * EARLY_REVIEW_DOWNLOAD_PROGRESS, and the result is likewise an ordinal.
     */
    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            return ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis() {
        return mBufferThresholdToRestrictConcurrentDownloadsMillis;
    }
}
