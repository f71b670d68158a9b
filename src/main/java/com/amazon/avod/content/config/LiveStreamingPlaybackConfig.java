/*
 * Supplies the tuning values for live-stream playback, each read under a config key with a
 * default, through the config base class that is built with an experiment. A lazily built
 * singleton waits for the experiment manager to finish starting before it is constructed. The
 * target future buffer comes from the heuristics' delay behind the live head. Whether bandwidth
 * stats are supported decides whether a configured minimum also applies.
 */
package com.amazon.avod.content.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.experiments.Experiment;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;
import com.amazon.avod.media.framework.config.WeblabEnabledMediaConfigBase;
import com.amazon.avod.throughput.BandwidthStats;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Config for Live Streaming Playback
 */
public class LiveStreamingPlaybackConfig extends WeblabEnabledMediaConfigBase {
    /**
     * These keys are read on demand through getInteger rather than held in ConfigurationValue
     * fields.
     */
    private static final String LIVE_STREAMING_LOOK_AHEAD_BUFFER_SIZE_KEY = "playback_liveStreamingLookAheadBufferSizeInSeconds";
    private static final String LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_KEY = "playback_liveStreamingMinTimeWindowDurationInSeconds";
    private static final String ENABLE_LIVE_STREAMING_DUAL_REQUEST = "playback_liveStreamingEnableDualRequest";

    private static final Integer DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS = 60;
    private static final Integer DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS = 30;

    private final ConfigurationValue<Integer> mBaselineBitrateCap = newIntConfigValue("playback_liveStreamingBaselineBitrateCap", 1_000_000);

    private final ConfigurationValue<Boolean> mEnableDualRequest = newBooleanConfigValue(ENABLE_LIVE_STREAMING_DUAL_REQUEST, true);

    private final ConfigurationValue<Integer> mDualRequestsHeuristicsMinFutureBufferSizeSeconds = newIntConfigValue("playback_liveStreamingDualRequestsHeuristicsMinFutureBufferSizeSeconds", 11);
    /**
     * At the defaults, the maximum front margin is 80 times the step size (2000 ms / 25 ms).
     */
    private final TimeConfigurationValue mMaxDynamicFrontMargin = newTimeConfigurationValue("playback_liveMaxDynamicFrontMargin",
            TimeSpan.fromMilliseconds(2000), TimeUnit.MILLISECONDS);
    private final TimeConfigurationValue mDynamicFrontMarginStep = newTimeConfigurationValue("playback_liveDynamicFrontMarginStep",
            TimeSpan.fromMilliseconds(25), TimeUnit.MILLISECONDS);

    /**
     * The key is in milliseconds, so the default of 20_000 is 20 seconds, and the getter returns
     * the raw int.
     */
    private final ConfigurationValue<Integer> mLiveFrontGuardForRefresh =
        newIntConfigValue("playback_liveFrontMarginForManifestRefreshMillis", 20_000);
    private final ConfigurationValue<Boolean> mIsUtcTranslationEnabled =
        newBooleanConfigValue("playback_liveUtcTranslationEnabled", true);

    private static final class SingletonHolder {
        private static final LiveStreamingPlaybackConfig INSTANCE;

        static {
            // The holder class is initialized on the first getInstance call, so that call blocks
            // until the experiment manager is ready. This ensures the experiment lookup in the
            // constructor runs after initialization.
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            INSTANCE = new LiveStreamingPlaybackConfig();
        }
    }

    public static LiveStreamingPlaybackConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LiveStreamingPlaybackConfig() {
        this(ExperimentManager.getInstance().get("AIVPLAYERS_8_67923"));
    }

    /**
     * Package-private, so a caller in this package can pass a specific experiment (or null)
     * instead of the looked-up one.
     */
    LiveStreamingPlaybackConfig(@Nullable final Experiment experiment) {
        super(experiment);
    }

    /**
     * Determine how much of the live stream's buffer we should target.
     */
    public int getLiveStreamingFutureBufferSizeSeconds(@Nullable final Heuristics heuristics) {
        // With no heuristics or no heuristics playback config, the configured look-ahead size is
        // used instead, defaulting to 60 seconds.
        if (heuristics == null || heuristics.getHeuristicsPlaybackConfig() == null) {
            return getInteger(LIVE_STREAMING_LOOK_AHEAD_BUFFER_SIZE_KEY, DEFAULT_LIVE_STREAMING_LOOK_AHEAD_BUFFER_IN_SECONDS);
        }

        // Example: with a heuristics delay of 8 and the default minimum of 11, the result is 11.
        // With a delay of 20, the result is 20.
        if (!BandwidthStats.isSupported()) {
            // Without bandwidth stats, use the higher of the heuristics delay and the configured minimum.
            return Math.max(mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue(), heuristics.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds());
        } else {
            // With bandwidth stats supported, the delay is returned as is, even when it is below
            // the configured minimum.
            return heuristics.getHeuristicsPlaybackConfig().getDelayBehindLiveHeadSeconds();
        }
    }

    /**
     * Determine how much of the live stream's duration we should target.
     */
    public int getLiveStreamingMinTimeWindowDurationSeconds() {
        // Falls back to 30 seconds when the key is unset.
        return getInteger(LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_KEY, DEFAULT_LIVE_STREAMING_MIN_TIME_WINDOW_DURATION_IN_SECONDS);
    }

    public int getLiveFrontMarginForRefreshDurationMillis() {
        return mLiveFrontGuardForRefresh.getValue();
    }

    public int getLiveStreamingBaselineBitrateCap() { return mBaselineBitrateCap.getValue(); }

    public Boolean getEnableLiveStreamingDualRequest() { return mEnableDualRequest.getValue(); }

    public int getDualRequestsHeuristicsMinFutureBufferSizeSeconds() { return mDualRequestsHeuristicsMinFutureBufferSizeSeconds.getValue(); }

    public TimeSpan getMaxDynamicFrontMargin() { return mMaxDynamicFrontMargin.getValue(); }

    public TimeSpan getDynamicFrontMarginStep() { return mDynamicFrontMarginStep.getValue(); }

    public boolean isUtcTranslationEnabled() { return mIsUtcTranslationEnabled.getValue(); }
}
