/*
 * Supplies the server-overridable settings of the native short-buffer heuristics. Each setting is
 * a ConfigurationValue built under one key prefix with a built-in default, and each getter returns
 * that value's getValue() without caching it here. Graph axes are kept as string lists split on
 * semicolons and are parsed into new double arrays on every read. The two strategy settings are
 * kept as enum names and handed out either raw or as an ordinal, falling back to the default when
 * the name does not match. One instance exists, created lazily through getInstance.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.ReviewDownloadProgressStrategy;
import com.amazon.avod.content.dash.quality.heuristic.TimeoutStrategy;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Server-configured settings of the native short buffer heuristics (G2S2), used where no
 * backend heuristics settings apply and as the defaults of the overridable config.
 * Graph axes are semicolon-delimited lists of numbers.
 */
public class G2S2NativeShortBufferHeuristicsConfig extends MediaConfigBase implements NativeShortBufferHeuristicsConfig {

    /**
     * Every key starts with this prefix, so the video request count is read from
     * playback_g2s2_videoConcurrentDownloadRequests.
     */
    private static final String KEY_PREFIX = "playback_g2s2_";
    /**
     * Splits graph lists, so the default "0;10000;30000" becomes three entries.
     */
    private static final String LIST_SEPARATOR = ";";
    private final ConfigurationValue<Integer> mAudioSubtitleConcurrentDownloadRequests = newIntConfigValue(KEY_PREFIX + "audioSubtitleConcurrentDownloadRequests", 1);
    private final ConfigurationValue<Integer> mVideoConcurrentDownloadRequests = newIntConfigValue(KEY_PREFIX + "videoConcurrentDownloadRequests", 2);
    private final ConfigurationValue<Integer> mNumberOfFutureFragmentsToCheck = newIntConfigValue(KEY_PREFIX + "numberOfFutureFragmentsToCheck", 3);
    /**
     * Timeouts are kept in nanoseconds, converted by TimeUnit when the field is built, so 10
     * seconds becomes 10,000,000,000.
     */
    private final ConfigurationValue<Long> mAudioSubtitleDownloadTimeoutNanos = newLongConfigValue(KEY_PREFIX + "audioSubtitleDownloadTimeoutNanos", TimeUnit.SECONDS.toNanos(10));
    private final ConfigurationValue<Long> mMinVideoDownloadTimeoutNanos = newLongConfigValue(KEY_PREFIX + "minVideoDownloadTimeoutNanos", TimeUnit.SECONDS.toNanos(2));
    private final ConfigurationValue<Long> mMaxVideoDownloadTimeoutNanos = newLongConfigValue(KEY_PREFIX + "maxVideoDownloadTimeoutNanos", TimeUnit.SECONDS.toNanos(10));
    private final ConfigurationValue<Long> mVideoDownloadReservedTimeNanos = newLongConfigValue(KEY_PREFIX + "videoDownloadReservedTimeNanos", TimeUnit.MILLISECONDS.toNanos(500));
    /**
     * The defaults put the start confidence of 0.8 inside the range 0.5 to 0.95, which a step of
     * 0.05 divides into nine intervals.
     */
    private final ConfigurationValue<Float> mMinConfidence = newFloatConfigValue(KEY_PREFIX + "minConfidence", 0.5f);
    private final ConfigurationValue<Float> mMaxConfidence = newFloatConfigValue(KEY_PREFIX + "maxConfidence", 0.95f);
    private final ConfigurationValue<Float> mStartConfidence = newFloatConfigValue(KEY_PREFIX + "startConfidence", 0.8f);
    private final ConfigurationValue<Float> mConfidenceStep = newFloatConfigValue(KEY_PREFIX + "confidenceStep", 0.05f);
    private final ConfigurationValue<Float> mFragmentSizeOverhead = newFloatConfigValue(KEY_PREFIX + "fragmentSizeOverhead", 1.1f);
    private final ConfigurationValue<Integer> mStartVideoBitrateBitsPerSecond = newIntConfigValue(KEY_PREFIX + "startVideoBitrateBitsPerSecond", 1_000_000);
    /**
     * Also in nanoseconds: 2 seconds is 2,000,000,000.
     */
    private final ConfigurationValue<Long> mUnReviewTimeNanos = newLongConfigValue(KEY_PREFIX + "unReviewTimeNanos", TimeUnit.SECONDS.toNanos(2));
    private final ConfigurationValue<Long> mVideoDownloadTimeoutWhenNotPlayingNanos = newLongConfigValue(KEY_PREFIX + "videoDownloadTimeoutWhenNotPlayingNanos", TimeUnit.SECONDS.toNanos(20));
    private final ConfigurationValue<Integer> mNumberOfLatencySamples = newIntConfigValue(KEY_PREFIX + "numberOfLatencySamples", 5);
    /**
     * Unlike the timeouts above, this threshold is in milliseconds, so the 30 second default is
     * stored as 30000.
     */
    private final ConfigurationValue<Long> mBufferThresholdToRestrictConcurrentDownloadsMillis = newLongConfigValue(KEY_PREFIX + "bufferThresholdToRestrictConcurrentDownloadsMillis", TimeUnit.SECONDS.toMillis(30));
    /**
     * X and Y lists pair up by index, so the defaults give three points: (0, 0.5), (10000, 0.8)
     * and (30000, 1.0), with X in buffer milliseconds.
     */
    private final ConfigurationValue<List<String>> mBufferDurationMillisToDrainedBandwidthRatioXVvalue =
            newStringListConfigValue(KEY_PREFIX + "bufferDurationMillisToDrainedBandwidthRatioGraphX", "0;10000;30000", LIST_SEPARATOR);
    private final ConfigurationValue<List<String>> mBufferDurationMillisToDrainedBandwidthRatioYVvalue =
            newStringListConfigValue(KEY_PREFIX + "bufferDurationMillisToDrainedBandwidthRatioGraphY", "0.5;0.8;1.0", LIST_SEPARATOR);
    /**
     * The defaults pair 0, 2000 and 10000 kbps with 0.7, 0.8 and 0.9 from the matching Y list.
     */
    private final ConfigurationValue<List<String>> mBandwidthKbpsToDrainedBandwidthRatioGraphXValue =
            newStringListConfigValue(KEY_PREFIX + "bandwidthKbpsToDrainedBandwidthRatioGraphX", "0;2000;10000", LIST_SEPARATOR);
    private final ConfigurationValue<List<String>> mBandwidthKbpsToDrainedBandwidthRatioGraphYValue =
            newStringListConfigValue(KEY_PREFIX + "bandwidthKbpsToDrainedBandwidthRatioGraphY", "0.7;0.8;0.9", LIST_SEPARATOR);
    /**
     * Same bandwidth axis as the playing graph, but the default Y values are 0.5, 0.6 and 0.7,
     * each 0.2 below the playing values.
     */
    private final ConfigurationValue<List<String>> mBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue =
            newStringListConfigValue(KEY_PREFIX + "bandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlayingX", "0;2000;10000", LIST_SEPARATOR);
    private final ConfigurationValue<List<String>> mBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue =
            newStringListConfigValue(KEY_PREFIX + "bandwidthKbpsToDrainedBandwidthRatioGraphWhenNotPlayingY", "0.5;0.6;0.7", LIST_SEPARATOR);
    /**
     * The default is stored as the constant's name, so the valueOf call in
     * getValidatedTimeoutStrategy reads it back exactly.
     */
    private final ConfigurationValue<String> mTimeoutCalculationStrategy =
            newStringConfigValue(KEY_PREFIX + "timeoutCalculationStrategy", TimeoutStrategy.BUFFERED_DURATION.name());
    private final ConfigurationValue<String> mReviewDownloadProgressStrategy =
            newStringConfigValue(KEY_PREFIX + "reviewDownloadProgressStrategy",
                    ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.name());

    /**
     * The instance is built when SingletonHolder is first touched, which is the first call here;
     * class initialization makes sure it is built only once, even when first calls race.
     */
    public static G2S2NativeShortBufferHeuristicsConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private, so only SingletonHolder creates the object, and its field initializers run exactly
     * once.
     */
    private G2S2NativeShortBufferHeuristicsConfig() {
    }

    @Override
    public int getAudioSubtitleConcurrentDownloadRequests() {
        return mAudioSubtitleConcurrentDownloadRequests.getValue();
    }

    @Override
    public int getVideoConcurrentDownloadRequests() {
        return mVideoConcurrentDownloadRequests.getValue();
    }

    @Override
    public int getNumberOfFutureFragmentsToCheck() {
        return mNumberOfFutureFragmentsToCheck.getValue();
    }

    @Override
    public long getAudioSubtitleDownloadTimeoutNanos() {
        return mAudioSubtitleDownloadTimeoutNanos.getValue();
    }

    @Override
    public long getMinVideoDownloadTimeoutNanos() {
        return mMinVideoDownloadTimeoutNanos.getValue();
    }

    @Override
    public long getMaxVideoDownloadTimeoutNanos() {
        return mMaxVideoDownloadTimeoutNanos.getValue();
    }

    @Override
    public long getVideoDownloadReservedTimeNanos() {
        return mVideoDownloadReservedTimeNanos.getValue();
    }

    @Override
    public float getMinConfidence() {
        return mMinConfidence.getValue();
    }

    @Override
    public float getMaxConfidence() {
        return mMaxConfidence.getValue();
    }

    @Override
    public float getStartConfidence() {
        return mStartConfidence.getValue();
    }

    @Override
    public float getConfidenceStep() {
        return mConfidenceStep.getValue();
    }

    @Override
    public float getFragmentSizeOverhead() {
        return mFragmentSizeOverhead.getValue();
    }

    @Override
    public int getStartVideoBitrateBitsPerSecond() {
        return mStartVideoBitrateBitsPerSecond.getValue();
    }

    @Override
    public long getUnReviewTimeNanos() {
        return mUnReviewTimeNanos.getValue();
    }

    @Override
    public long getVideoDownloadTimeoutWhenNotPlayingNanos() {
        return mVideoDownloadTimeoutWhenNotPlayingNanos.getValue();
    }

    @Override
    public int getNumberOfLatencySamples() {
        return mNumberOfLatencySamples.getValue();
    }

    @Override
    public long getBufferThresholdToRestrictConcurrentDownloadsMillis() {
        return mBufferThresholdToRestrictConcurrentDownloadsMillis.getValue();
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioXVvalue() {
        // Each call parses again and returns a new array, so a caller may change the array without
        // affecting later reads.
        return toDoubleArray(mBufferDurationMillisToDrainedBandwidthRatioXVvalue.getValue());
    }

    @Override
    public double[] getBufferDurationMillisToDrainedBandwidthRatioYVvalue() {
        return toDoubleArray(mBufferDurationMillisToDrainedBandwidthRatioYVvalue.getValue());
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphXValue() {
        return toDoubleArray(mBandwidthKbpsToDrainedBandwidthRatioGraphXValue.getValue());
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioGraphYValue() {
        return toDoubleArray(mBandwidthKbpsToDrainedBandwidthRatioGraphYValue.getValue());
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue() {
        return toDoubleArray(mBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingXValue.getValue());
    }

    @Override
    public double[] getBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue() {
        return toDoubleArray(mBandwidthKbpsToDrainedBandwidthRatioWhenNotPlayingYValue.getValue());
    }

    @Override
    @Nonnull
    public String getTimeoutCalculationStrategy() {
        return mTimeoutCalculationStrategy.getValue();
    }

    @Override
    public int getValidatedTimeoutStrategy() {
        try {
            // valueOf matches the exact, case-sensitive name: "BUFFERED_DURATION" gives ordinal 1
            // and "FRAGMENT_DURATION" gives 0, while "buffered_duration" throws and falls through
            // to the default.
            return TimeoutStrategy.valueOf(getTimeoutCalculationStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get timeout strategy from config, returning default");
            // The fallback matches the field's default, so a bad name acts as if the setting were
            // unset.
            return TimeoutStrategy.BUFFERED_DURATION.ordinal();
        }
    }

    @Override
    @Nonnull
    public String getReviewDownloadProgressStrategy() {
        return mReviewDownloadProgressStrategy.getValue();
    }

    @Override
    public int getValidatedReviewDownloadProgressStrategy() {
        try {
            // "EARLY_REVIEW_DOWNLOAD_PROGRESS" gives ordinal 1 and "NO_REVIEW_DOWNLOAD_PROGRESS"
            // gives 0; any other spelling falls back to the default below.
            return ReviewDownloadProgressStrategy.valueOf(getReviewDownloadProgressStrategy()).ordinal();
        } catch (final NullPointerException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to get review download progress strategy from config, returning default");
            return ReviewDownloadProgressStrategy.EARLY_REVIEW_DOWNLOAD_PROGRESS.ordinal();
        }
    }

    /**
     * An entry that is not a number becomes 0, so the x and y axes keep lining up.
     */
    private static double[] toDoubleArray(final List<String> values) {
        // Sized from the list, so an empty list gives an empty array, and every slot starts at
        // 0.0.
        final double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            try {
                // For the list "0;abc;1.0" the result is [0.0, 0.0, 1.0], and one warning is
                // logged for "abc".
                result[i] = Double.parseDouble(values.get(i).trim());
            } catch (final NumberFormatException e) {
                DLog.warnf("Invalid graph value %s, using 0", values.get(i));
            }
        }
        return result;
    }

    /**
     * Holder class whose static field is built only when getInstance first reads it.
     */
    private static final class SingletonHolder {
        private static final G2S2NativeShortBufferHeuristicsConfig INSTANCE = new G2S2NativeShortBufferHeuristicsConfig();
    }
}
