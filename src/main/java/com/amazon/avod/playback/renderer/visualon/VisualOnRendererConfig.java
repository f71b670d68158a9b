/*
 * Holds the VisualOn renderer's tunable settings as one shared object. Each field is a
 * ConfigurationValue made by MediaConfigBase from a key and a default, and each getter reads its
 * value on every call. The values cover the decoded-sample buffer size, an analytics report
 * interval with four timing thresholds, feature flags, the flags that choose the rendering mode,
 * and a model blacklist for YUV rendering. VisualOnRendererJni reads these values when it
 * configures the native renderer.
 */
package com.amazon.avod.playback.renderer.visualon;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Configuration for VisualOn video render
 */
public class VisualOnRendererConfig extends MediaConfigBase
 {
    /**
     * Single shared instance; the constructor is private, so the public VisualOnRendererJni
     * constructor and every other caller read the same values.
     */
    public static final VisualOnRendererConfig INSTANCE = new VisualOnRendererConfig();

    /**
     * Defaults used when no configured value overrides the key; the timing defaults feed
     * setAnalyticsFilter in VisualOnRendererJni.
     */
    private static final int DEFAULT_DECODED_SAMPLE_BUFFER_SIZE = 13;
    private static final int DEFAULT_REPORT_TIME_INTERVAL = 1;
    private static final int DEFAULT_SOURCE_THRESHOLD = 40;
    private static final int DEFAULT_DECODE_THRESHOLD = 60;
    private static final int DEFAULT_RENDER_THRESHOLD = 60;
    private static final int DEFAULT_JITTER_THRESHOLD = 100;

    /**
     * Passed to the native configureRenderer as its bufferZone argument.
     */
    private final ConfigurationValue<Integer> mDecodedSampleBufferSize =
            newIntConfigValue("renderer_decodedSampleBufferSize", DEFAULT_DECODED_SAMPLE_BUFFER_SIZE);
    /**
     * Sent to setAnalyticsFilter as the profile report time, ahead of the four thresholds below
     * and in the same order as they are declared here.
     */
    private final ConfigurationValue<Integer> mReportTimeInSeconds =
        newIntConfigValue("renderer_visualOnReportTimeInSeconds", DEFAULT_REPORT_TIME_INTERVAL);
    private final ConfigurationValue<Integer> mSourceTimeThresholdInMillis =
        newIntConfigValue("renderer_visualOnSourceTimeThresholdInMillis", DEFAULT_SOURCE_THRESHOLD);
    private final ConfigurationValue<Integer> mDecodeTimeThresholdInMillis =
        newIntConfigValue("renderer_visualOnDecodeTimeThresholdInMillis", DEFAULT_DECODE_THRESHOLD);
    private final ConfigurationValue<Integer> mRenderTimeThresholdInMillis =
        newIntConfigValue("renderer_visualOnRenderTimeThresholdInMillis", DEFAULT_RENDER_THRESHOLD);
    private final ConfigurationValue<Integer> mJitterTimeThresholdInMillis =
        newIntConfigValue("renderer_visualOnJitterTimeThresholdInMillis", DEFAULT_JITTER_THRESHOLD);

    /**
     * Becomes the cpuLoadTime argument of setAnalyticsFilter; it is on by default.
     */
    private final ConfigurationValue<Boolean> mEnableCpuLoad =
        newBooleanConfigValue("renderer_visualOnEnableCpuLoad", true);
    /**
     * Read each time performance data is fetched and passed along with the native
     * getPerformanceData call.
     */
    private final ConfigurationValue<Boolean> mEnableMetricsLogging =
        newBooleanConfigValue("renderer_visualOnEnableMetricsLogging", false);
    private final ConfigurationValue<Boolean> mEnableRunningAtHigherPriority =
        newBooleanConfigValue("renderer_visualOnEnableRunningAtHigherPriority", true);

    // Selects the rendering mode passed to the native renderer: the general YUV mode takes
    // precedence over the ARM64 Android L YUV mode, and the default mode is used when neither is enabled.
    private final ConfigurationValue<Boolean> mRenderingModeYuv =
        newBooleanConfigValue("renderer_visualOnRenderingModeEnableYuv", false);
    /**
     * Default true, so a device that is not blacklisted and has the general YUV flag off gets the
     * ARM64 Android L YUV mode (1) rather than mode 0.
     */
    private final ConfigurationValue<Boolean> mRenderingModeYuvArm64AndroidL =
        newBooleanConfigValue("renderer_visualOnRenderingModeEnableYuvArm64AndroidL", true);

    /**
     * Parsed from a semicolon-delimited string into a set of model names, with one entry by
     * default; a device that matches always keeps the default rendering mode, whatever the two YUV
     * flags say.
     */
    private final ConfigurationValue<Set<String>> mYuvRenderingBlacklist = newSemicolonDelimitedStringSetConfigurationValue(
            "renderer_visualOnYuvRenderingBlacklist", new String[]{"HUAWEI GRA-UL10"});


    /**
     * Sizes given in the units their keys name (MB, KB, MB), with defaults 20, 4 and 2; each is
     * exposed through its own getter.
     */
    private final ConfigurationValue<Integer> mDummyArraySizeInMb =
        newIntConfigValue("renderer_visualOnDummyArraySizeInMb", 20);
    private final ConfigurationValue<Integer> mDummyArraySkipSizeInKb =
        newIntConfigValue("renderer_visualOnDummyArraySkipSizeInKb", 4);
    private final ConfigurationValue<Integer> mAllocationBacktrackSizeInMb =
        newIntConfigValue("renderer_visualOnAllocationBacktrackSizeInMb", 2);

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private VisualOnRendererConfig() {
        // Intentionally empty.
    }

    public int getDecodedSampleBufferSize() {
        return mDecodedSampleBufferSize.getValue();
    }

    public int getReportTime() {
        return mReportTimeInSeconds.getValue();
    }

    public int getSourceTimeThreshold() {
        return mSourceTimeThresholdInMillis.getValue();
    }

    public int getDecodeTimeThreshold() {
        return mDecodeTimeThresholdInMillis.getValue();
    }

    public int getRenderTimeThreshold() {
        return mRenderTimeThresholdInMillis.getValue();
    }

    public int getJitterTimeThreshold() {
        return mJitterTimeThresholdInMillis.getValue();
    }

    public boolean getEnableCpuLoad() {
        return mEnableCpuLoad.getValue();
    }

    public boolean getEnableMetricsLogging() {
        return mEnableMetricsLogging.getValue();
    }

    public boolean getEnableRunningAtHigherPriority() {
        return mEnableRunningAtHigherPriority.getValue();
    }

    public int getDummyArraySizeInMb() {
        return mDummyArraySizeInMb.getValue();
    }

    public int getDummyArraySkipSizeInKb() {
        return mDummyArraySkipSizeInKb.getValue();
    }

    public int getAllocationBacktrackSizeInMb() {
        return mAllocationBacktrackSizeInMb.getValue();
    }

    public boolean getRenderingModeYuv() {
        return mRenderingModeYuv.getValue();
    }

    public boolean getRenderingModeYuvArm64AndroidL() {
        return mRenderingModeYuvArm64AndroidL.getValue();
    }

    /**
     * Takes the blacklist value again on each call, so a changed configuration applies at the next
     * check.
     */
    public boolean isDeviceOnYuvRenderingBlacklist(@Nonnull final String deviceModel) {
        return isDeviceBlacklisted(deviceModel, mYuvRenderingBlacklist.getValue());
    }

    /**
     * Null arguments fail the precondition checks with NullPointerException. Both strings are
     * trimmed and compared ignoring case, so " huawei gra-ul10 " matches the default entry. The
     * method logs and returns true on the first match, and returns false for an empty set.
     */
    private boolean isDeviceBlacklisted(@Nonnull final String deviceModel, @Nonnull final Set<String> blacklist) {
        Preconditions.checkNotNull(deviceModel);
        Preconditions.checkNotNull(blacklist);
        for(String model: blacklist) {
            if(deviceModel.trim().equalsIgnoreCase(model.trim())) {
                DLog.logf("Device model: %s is blacklisted for YUV rendering, defaulting to RGB", deviceModel);
                return true;
            }
        }
        return false;
    }

}
