/*
 * Exposes each tuning value through a getter that reads its config value at call time. Nothing in
 * this class combines the values. The two time values are configured in milliseconds: a 10000 ms
 * analysis window and a 2000 ms sampling interval. With the defaults, one window therefore spans
 * five samples.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * How renderer low-performance reports are weighed and graded (see
 * {@link PlaybackPerformanceReporter}): each counter of a report is multiplied by its coefficient
 * and the sum is compared with the thresholds, alone or summed over the analysis window.
 */
public class PlaybackPerformanceConfig extends MediaConfigBase {
    /**
     * Created once at class load. The constructor is package-private, so code outside this package
     * can only use this instance.
     */
    @Nonnull
    public static final PlaybackPerformanceConfig INSTANCE = new PlaybackPerformanceConfig();

    /**
     * Defaults to 10000 ms. The key name and the TimeUnit argument both give milliseconds as the
     * unit.
     */
    private final TimeConfigurationValue mPerformanceAnalysisWindow =
            newTimeConfigurationValue("playback_performanceAnalysisWindowMillis", TimeSpan.fromMilliseconds(10000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mPerformanceSamplingFrequency =
            newTimeConfigurationValue("playback_performanceSamplingFrequencyMillis", TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);

    /**
     * Defaults to 20, the same as the critical threshold's default. Per the class comment, it is
     * the threshold applied to one report on its own rather than to a sum over the window.
     */
    private final ConfigurationValue<Float> mSinglePerfSampleThreshold = newFloatConfigValue("playback_singlePerfSampleThreshold", 20f);
    /**
     * The severity thresholds rise 5, 10, 20 by default. For example, with the default drop
     * coefficients, a report of 4 source, 4 codec and 4 render drops weighs 4*1 + 4*0.5 + 4*1 =
     * 10, which equals the major default.
     */
    private final ConfigurationValue<Float> mMinorPerfThreshold = newFloatConfigValue("playback_minorPerfThreshold", 5f);
    private final ConfigurationValue<Float> mMajorPerfThreshold = newFloatConfigValue("playback_majorPerfThreshold", 10f);
    private final ConfigurationValue<Float> mCriticalPerfThreshold = newFloatConfigValue("playback_criticalPerfThreshold", 20f);

    /**
     * The drop coefficients default to 1, 0.5 and 1, so a codec drop weighs half as much as a
     * source or render drop.
     */
    private final ConfigurationValue<Float> mSourceDropCoefficient = newFloatConfigValue("playback_perfSourceDropCoefficient", 1f);
    private final ConfigurationValue<Float> mCodecDropCoefficient = newFloatConfigValue("playback_perfCodecDropCoefficient", 0.5f);
    private final ConfigurationValue<Float> mRenderDropCoefficient = newFloatConfigValue("playback_perfRenderDropCoefficient", 1f);
    /**
     * The time and jitter coefficients default to 0, so by default those counters add nothing to a
     * report's weight and only drops count.
     */
    private final ConfigurationValue<Float> mSourceTimeCoefficient = newFloatConfigValue("playback_perfSourceTimeCoefficient", 0f);
    private final ConfigurationValue<Float> mCodecTimeCoefficient = newFloatConfigValue("playback_perfCodecTimeCoefficient", 0f);
    private final ConfigurationValue<Float> mRenderTimeCoefficient = newFloatConfigValue("playback_perfRenderTimeCoefficient", 0f);
    private final ConfigurationValue<Float> mJitterNumCoefficient = newFloatConfigValue("playback_perfJitterNumCoefficient", 0f);

    /**
     * Empty on purpose: the field initializers above register every value when the instance is
     * made.
     */
    PlaybackPerformanceConfig() {
    }

    public TimeSpan getPerformanceAnalysisWindow() {
        return mPerformanceAnalysisWindow.getValue();
    }

    /**
     * @return how often the renderer reports its performance.
     */
    public TimeSpan getPerformanceSamplingFrequency() {
        return mPerformanceSamplingFrequency.getValue();
    }

    public float getSinglePerfSampleThreshold() {
        return mSinglePerfSampleThreshold.getValue();
    }

    public float getMinorPerfThreshold() {
        return mMinorPerfThreshold.getValue();
    }

    public float getMajorPerfThreshold() {
        return mMajorPerfThreshold.getValue();
    }

    public float getCriticalPerfThreshold() {
        return mCriticalPerfThreshold.getValue();
    }

    public float getSourceDropCoefficient() {
        return mSourceDropCoefficient.getValue();
    }

    public float getCodecDropCoefficient() {
        return mCodecDropCoefficient.getValue();
    }

    public float getRenderDropCoefficient() {
        return mRenderDropCoefficient.getValue();
    }

    public float getSourceTimeCoefficient() {
        return mSourceTimeCoefficient.getValue();
    }

    public float getCodecTimeCoefficient() {
        return mCodecTimeCoefficient.getValue();
    }

    public float getRenderTimeCoefficient() {
        return mRenderTimeCoefficient.getValue();
    }

    public float getJitterNumCoefficient() {
        return mJitterNumCoefficient.getValue();
    }
}
