/*
 * Exposes playback tunables as named configuration values, each created with a key and a default.
 * Callers share the single INSTANCE, and each getter reads its value on every call rather than
 * caching it. Integer millisecond settings are wrapped into TimeSpan by their getters, while
 * TimeConfigurationValue fields already yield a TimeSpan. The three live time window settings feed
 * PlaybackLiveTimeWindowTracker, which passes them to ExponentialBackoff as the start value, the
 * maximum and the growth factor.
 */
package com.amazon.avod.playback.player;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.playback.PlaybackException;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class PlaybackConfig extends MediaConfigBase {

    /**
     * Global singleton instance of {@link PlaybackConfig}.
     */
    @Nonnull
    public static final PlaybackConfig INSTANCE = new PlaybackConfig();

    /**
     * Plain int in milliseconds, default 1000, which getRenderedTimeCheckIntervalMillis turns into
     * a 1 second TimeSpan.
     */
    private final ConfigurationValue<Integer> mRenderedTimeCheckIntervalMillis =
            newIntConfigValue("playback_RenderedTimeCheckIntervalMillis", 1000);

    private final ConfigurationValue<Boolean> mIsRendererActivityWatchdogEnabled =
            newBooleanConfigValue("playback_rendererActivityWatchdogEnabled", true);

    /**
     * Default of 4000 ms, returned directly as a TimeSpan by getRendererInactivityThreshold.
     */
    private final TimeConfigurationValue mRendererInactivityThreshold =
            newTimeConfigurationValue("playback_rendererInactivityThresholdInMillis",
                    TimeSpan.fromMilliseconds(4000), TimeUnit.MILLISECONDS);

    /**
     * Int milliseconds, default 250, wrapped into a TimeSpan by getRealtimeDriftThresholdMillis.
     */
    private final ConfigurationValue<Integer> mRealtimeDriftThresholdMillis =
            newIntConfigValue("playback_RealtimeRendererDriftThresholdMillis", 250);

    private final ConfigurationValue<Integer> mVideoRegionChangeInterpolationTimeMillis =
            newIntConfigValue("playback_VideoRegionChangeInterpolationTimeMillis", 300);

    /**
     * Native buffer needed before playback starts, default 2000 ms. It is much larger than the 50
     * ms needed to continue playing.
     */
    private final ConfigurationValue<Integer> mNativeBufferRequiredForStartPlaybackInMs =
            newIntConfigValue("NativeBufferRequiredForStartPlaybackInMs", 2000);

    /**
     * Native buffer needed to keep playing, default 50 ms, wrapped by
     * getRequiredNativeBufferForContinuePlayback.
     */
    private final ConfigurationValue<Integer> mNativeBufferRequiredForContinueInMs =
            newIntConfigValue("NativeBufferRequiredForContinueInMs", 50);

    /**
     * Count of intervals, not a time; the default is 5.
     */
    private final ConfigurationValue<Integer> mConsecutiveLowFpsIntervalsRequired =
            newIntConfigValue("playback_consecutiveLowFpsIntervalsRequired", 5);

    private final TimeConfigurationValue mSeekTriggerProximityThreshold =
            newTimeConfigurationValue("playback_seekTriggerProximityThresholdInMillis",
                    TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    /**
     * Sleep between renderer initialization steps, default 50 ms.
     */
    private final TimeConfigurationValue mRendererInitializeSleep =
            newTimeConfigurationValue("rendererInitializeSleepMS",
                    TimeSpan.fromMilliseconds(50), TimeUnit.MILLISECONDS);

    /**
     * Set in seconds (10) but declared with millisecond units, so the key's value is read as
     * milliseconds.
     */
    private final TimeConfigurationValue mRendererInitializeTimeout =
            newTimeConfigurationValue("rendererInitializeTimeoutMS",
                    TimeSpan.fromSeconds(10), TimeUnit.MILLISECONDS);

    /**
     * Default 60 seconds, stored with millisecond units.
     */
    private final TimeConfigurationValue mRendererUpdateStatisticsInterval =
            newTimeConfigurationValue("rendererUpdateStatisticsIntervalMS",
                    TimeSpan.fromSeconds(60), TimeUnit.MILLISECONDS);

    private final TimeConfigurationValue mTimeToRenderBeforePostingResume =
            newTimeConfigurationValue("playback_timeRenderedBeforePostingResumeMS",
                    TimeSpan.fromMilliseconds(100), TimeUnit.MILLISECONDS);

    private final TimeConfigurationValue mRendererTerminationTimeout =
            newTimeConfigurationValue("rendererTerminationTimeoutMS",
                    TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);

    private final ConfigurationValue<Boolean> mPauseDownloadWhileStreaming =
            newBooleanConfigValue("playback_pauseDownloadWhileStreaming", true);

    /**
     * Starting live time window threshold of 10,000 ms. The tracker returns it as is when the
     * exponential mode is off, or uses it as the backoff start when it is on.
     */
    private final TimeConfigurationValue mTimeWindowStartThreshold =
            newTimeConfigurationValue("live_timeWindowStartThresholdMillis",
                    TimeSpan.fromMilliseconds(10_000), TimeUnit.MILLISECONDS);

    /**
     * Default of 3000 ms for the live native buffer threshold.
     */
    private final TimeConfigurationValue mLiveNativeBufferThreshold =
            newTimeConfigurationValue("playback_liveNativeBufferThreshold",
                    TimeSpan.fromMilliseconds(3000), TimeUnit.MILLISECONDS);

    /**
     * Defaults to false; the key keeps its "_2" suffix as written.
     */
    private final ConfigurationValue<Boolean> mRendererReuseEnabled =
            newBooleanConfigValue("playback_rendererReuseEnabled_2", false);

    /**
     * The default set is built from the toString of one license error and two renderer decryption
     * errors. The stored value is parsed as semicolon-delimited strings.
     */
    private final ConfigurationValue<Set<String>> mLicenseFailureErrorStrings =
            newSemicolonDelimitedStringSetConfigurationValue("playback_licenseFailuresErrorStrings",
                    new String[] {LicenseError.AIV_LICENSE_SERVICE_CALL_FAILURE.toString(),
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_MISSING_KEY.toString(),
                    PlaybackException.PlaybackError.RENDERER_DECRYPTION_FAILURE_EXPIRED_KEY.toString()});

    private final ConfigurationValue<Boolean> mShouldUseWidevineForTnf =
            newBooleanConfigValue("playback_shouldUseWidevineForTnf", false);

    private final ConfigurationValue<Boolean> mShouldForceOmxForTnf =
            newBooleanConfigValue("playback_shouldForceOmxForTnf", false);

    private final ConfigurationValue<Boolean> mShouldRestartOnCorruptFragment =
            newBooleanConfigValue("playback_shouldRestartOnCorruptFragment", true);

    private final ConfigurationValue<Boolean> mShouldForceMediaCodecMediaDrmForTnf =
            newBooleanConfigValue("playback_shouldForceMediaCodecMediaDrmForTnf", false);

    private final ConfigurationValue<Boolean> mIsAuditPingEnabled =
            newBooleanConfigValue("playback_auditPingEnabled", true);

    /**
     * Integer codes for audit pings: start defaults to 1, stop to 3, opt-in to 0 and opt-out to 1.
     */
    private final ConfigurationValue<Integer> mAuditPingStartCode =
            newIntConfigValue("playback_auditPingNielsenStartCode", 1);

    private final ConfigurationValue<Integer> mAuditPingStopCode =
            newIntConfigValue("playback_auditPingNielsenStopCode", 3);

    private final ConfigurationValue<Integer> mAuditPingUooStatusOptInCode =
            newIntConfigValue("playback_auditPingUooStatusOptInCode", 0);

    private final ConfigurationValue<Integer> mAuditPingUooStatusOptOutCode =
            newIntConfigValue("playback_auditPingUooStatusOptOutCode", 1);

    /**
     * Default agency string, compared by callers against the agency of an audit ping.
     */
    private final ConfigurationValue<String> mSupportedAdAgencyForAuditPing =
            newStringConfigValue("playback_supportedAdAgencyForAuditPing", "Nielsen");

    private final ConfigurationValue<Boolean> mIsDrmSystemBusyRecoveryEnabled =
            newBooleanConfigValue("playback_isDrmSystemBusyRecoveryEnabled", true);

    private final ConfigurationValue<Boolean> mIsRendererBufferStatsEnabled =
            newBooleanConfigValue("playback_isRendererBufferStatsEnabled", true);

    /**
     * Default 10,000 ms for the lifecycle state machine to terminate.
     */
    private final TimeConfigurationValue mPlayerLifecycleStateMachineTerminateTimeout =
            newTimeConfigurationValue("playback_playerLifecycleStateMachineTimeoutMillis",
                    TimeSpan.fromMilliseconds(10_000), TimeUnit.MILLISECONDS);

    /**
     * Default 15,000 ms, read through getPlayerSurfaceTerminateTimeout.
     */
    private final TimeConfigurationValue mSurfaceCreationTimeout =
            newTimeConfigurationValue("playback_surfaceCreationTimeoutMillis",
                    TimeSpan.fromMilliseconds(15_000), TimeUnit.MILLISECONDS);

    /**
     * Float growth factor, default 2.0, passed to ExponentialBackoff by the tracker.
     */
    private final ConfigurationValue<Float> mExponentialTimeWindowStartFactor =
            newFloatConfigValue("playback_exponentialTimeWindowStartFactor", 2.0f);

    /**
     * When false, the tracker ignores the backoff and always returns the base threshold.
     */
    private final ConfigurationValue<Boolean> mIsExponentialTimeWindowStartThresholdEnabled =
            newBooleanConfigValue("playback_exponentialTimeWindowStartThresholdEnabled", true);

    /**
     * Upper bound of 60,000 ms passed to ExponentialBackoff as its maximum.
     */
    private final TimeConfigurationValue mTimeWindowStartMaxThreshold =
            newTimeConfigurationValue("live_timeWindowStartMaxThresholdMillis",
                    TimeSpan.fromMilliseconds(60_000), TimeUnit.MILLISECONDS);

    private final ConfigurationValue<Boolean> mIsGetResourcesStateEnabled =
            newBooleanConfigValue("playback_getResourcesStateEnabled", true);

    private final ConfigurationValue<Boolean> mShouldReportStreamMetaData =
            newBooleanConfigValue("playback_shouldReportStreamMetaData", true);

    /**
     * Package-private, so code outside this package shares INSTANCE.
     */
    PlaybackConfig() {

    }

    @Nonnull
    public TimeSpan getTimeWindowStartMaxThreshold() {
        return mTimeWindowStartMaxThreshold.getValue();
    }

    public boolean isExponentialTimeWindowStartThresholdEnabled() {
        return mIsExponentialTimeWindowStartThresholdEnabled.getValue();
    }

    @Nonnull
    public float getExponentialTimeWindowStartFactor() {
        return mExponentialTimeWindowStartFactor.getValue();
    }

    /**
     * Despite the "Millis" name, returns a TimeSpan built from the int setting.
     */
    public TimeSpan getRenderedTimeCheckIntervalMillis() {
        return TimeSpan.fromMilliseconds(mRenderedTimeCheckIntervalMillis.getValue());
    }

    public boolean isRendererActivityWatchdogEnabled() {
        return mIsRendererActivityWatchdogEnabled.getValue();
    }

    public boolean isAuditPingEnabled() {
        return mIsAuditPingEnabled.getValue();
    }

    public int getAuditPingStartCode() {
        return mAuditPingStartCode.getValue();
    }

    public int getAuditPingStopCode() {
        return mAuditPingStopCode.getValue();
    }

    @Nonnull
    public TimeSpan getRendererInactivityThreshold() {
        return mRendererInactivityThreshold.getValue();
    }

    /**
     * Wraps the int millisecond drift setting; the default 250 gives a 250 ms TimeSpan.
     */
    public TimeSpan getRealtimeDriftThresholdMillis() {
        return TimeSpan.fromMilliseconds(mRealtimeDriftThresholdMillis.getValue());
    }

    public TimeSpan getRequiredNativeBufferForStartPlayback() {
        return TimeSpan.fromMilliseconds(mNativeBufferRequiredForStartPlaybackInMs.getValue());
    }

    public TimeSpan getRequiredNativeBufferForContinuePlayback() {
        return TimeSpan.fromMilliseconds(mNativeBufferRequiredForContinueInMs.getValue());
    }

    public TimeSpan getVideoRegionInterpolationTime() {
        return TimeSpan.fromMilliseconds(mVideoRegionChangeInterpolationTimeMillis.getValue());
    }

    public int getConsecutiveLowFpsIntervalsRequired() {
        return mConsecutiveLowFpsIntervalsRequired.getValue();
    }

    public TimeSpan getSeekTriggerProximityThreshold() {
        return mSeekTriggerProximityThreshold.getValue();
    }

    public TimeSpan getRendererInitializeSleepValue() {
        return mRendererInitializeSleep.getValue();
    }

    public TimeSpan getRendererInitializeTimeoutValue() {
        return mRendererInitializeTimeout.getValue();
    }

    public TimeSpan getRendererUpdateStatisticsInterval() {
        return mRendererUpdateStatisticsInterval.getValue();
    }

    public TimeSpan getTimeToRenderBeforePostingResume() {
        return mTimeToRenderBeforePostingResume.getValue();
    }

    public TimeSpan getRendererTerminationTimeout() {
        return mRendererTerminationTimeout.getValue();
    }

    public boolean shouldPauseDownloadWhileStreaming() {
        return mPauseDownloadWhileStreaming.getValue();
    }

    public TimeSpan getTimeWindowStartThreshold() {
        return mTimeWindowStartThreshold.getValue();
    }

    public TimeSpan getLiveNativeBufferThreshold() {
        return mLiveNativeBufferThreshold.getValue();
    }

    @Nonnull
    public Set<String> getLicenseFailureErrorStrings() {
        return mLicenseFailureErrorStrings.getValue();
    }

    @Nonnull
    public String getSupportedAdAgencyForAuditPing() {
        return mSupportedAdAgencyForAuditPing.getValue();
    }

    public int getAuditPingUooStatusOptOutCode() {
        return mAuditPingUooStatusOptOutCode.getValue();
    }

    public int getAuditPingUooStatusOptInCode() {
        return mAuditPingUooStatusOptInCode.getValue();
    }

    public boolean isRendererReuseEnabled() {
        return mRendererReuseEnabled.getValue();
    }

    public boolean shouldUseWidevineForTnf() {
        return mShouldUseWidevineForTnf.getValue();
    }

    public boolean shouldForceOmxForTnf() {
        return mShouldForceOmxForTnf.getValue();
    }

    public boolean shouldForceMediaCodecMediaDrmForTnf() {
        return mShouldForceMediaCodecMediaDrmForTnf.getValue();
    }

    public boolean shouldRestartOnCorruptFragment() {
        return mShouldRestartOnCorruptFragment.getValue();
    }

    public boolean isDrmSystemBusyRecoveryEnabled() {
        return mIsDrmSystemBusyRecoveryEnabled.getValue();
    }

    public boolean isRendererBufferStatsEnabled() {
        return mIsRendererBufferStatsEnabled.getValue();
    }

    @Nonnull
    public TimeSpan getPlayerLifecycleStateMachineTerminateTimeout() {
        return mPlayerLifecycleStateMachineTerminateTimeout.getValue();
    }

    @Nonnull
    public TimeSpan getPlayerSurfaceTerminateTimeout() {
        // Returns the surface creation timeout value.
        return mSurfaceCreationTimeout.getValue();
    }

    public boolean getPlaybackGetResourcesStateEnabled(final String deviceId) {
        // Any non-null deviceId yields true without reading the flag. Only a null deviceId falls
        // back to the configured value, which defaults to true.
        return (deviceId != null) || mIsGetResourcesStateEnabled.getValue();
    }

    public boolean getShouldReportStreamMetaData() {
        return mShouldReportStreamMetaData.getValue();
    }
}
