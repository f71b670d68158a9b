/*
 * Works out a fixed set of adaptive-streaming heuristics settings in the constructor and serves
 * them through the HeuristicsPlaybackConfig getters. Each field is looked up by a key starting
 * with "playback_" through the inherited get*ConfigValue helpers. The fallback for each lookup
 * comes from the client's smooth streaming or live streaming config, from a constant in this
 * class, or from a field set just before. Two getters take a flag and choose between stored
 * values: start fullness by audio and padding, and algorithm by liveness. The heuristicConfig
 * argument is only null-checked.
 */
package com.amazon.avod.dash.config.miyagi;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Heuristics playback settings whose values can be overridden. Each value is resolved once here
 * from the override map, then the app-load map, then the client's playback configs.
 */
class FixedHeuristicsPlaybackConfig extends HeuristicsConfigBase implements HeuristicsPlaybackConfig {

    /**
     * This is the largest int, so by default every bitrate is at or below the cap; together with
     * the zero minimum, no bitrate is excluded unless a setting changes these.
     */
    private static final int DEFAULT_MAX_BITRATE_KBPS = Integer.MAX_VALUE;
    private static final int DEFAULT_MIN_BITRATE_KBPS = 0;
    /**
     * The default holds one pair: a variation factor of 0.0 mapped to a transfer speed share of
     * 1.0.
     */
    private static final double[][] DEFAULT_AUDIO_TRANSFER_SPEED_VARIATION_TO_SHARE = {{0.0, 1.0}};
    /**
     * By default each start threshold sits above its maintain threshold: 30 against 20 seconds of
     * buffer, and 3000 against 2000 kbps.
     */
    private static final int DEFAULT_MIN_BUFFER_TO_START_AUXILIARY_DOWNLOAD_SECONDS = 30;
    private static final int DEFAULT_MIN_BUFFER_TO_MAINTAIN_AUXILIARY_DOWNLOAD_SECONDS = 20;
    private static final int DEFAULT_MIN_BANDWIDTH_TO_START_AUXILIARY_DOWNLOAD_KBPS = 3000;
    private static final int DEFAULT_MIN_BANDWIDTH_TO_MAINTAIN_AUXILIARY_DOWNLOAD_KBPS = 2000;
    private static final int DEFAULT_MAX_AUXILIARY_CONCURRENT_REQUESTS = 2;
    private static final int DEFAULT_MAX_AUXILIARY_REQUESTS_CANCELLATION = 1;

    /**
     * All fields are final and set once in the constructor, and the getters return them unchanged,
     * so settings are read only when the object is built.
     */
    private final int mForwardBufferLengthSeconds;
    private final int mBackwardBufferLengthSeconds;
    private final int mMaxBitrateKbps;
    private final int mMinBitrateKbps;
    private final int mBufferFullnessForPlaybackStartSeconds;
    private final int mAudioBufferFullnessForPlaybackStartSeconds;
    private final int mBufferFullnessPaddingSeconds;
    private final int mBufferFullnessForPlaybackResumeSeconds;
    private final double[][] mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    /**
     * Algorithms are kept as plain strings; the default is the name of a HeuristicAlgorithm
     * constant.
     */
    private final String mHeuristicAlgorithm;
    private final String mLiveHeuristicAlgorithm;
    private final boolean mNetworkHistoryBasedAudioAdaptationSetSelectionEnabled;
    private final int mAudioVideoDownloadSynchronizationThresholdSeconds;
    private final int mDelayBehindLiveHeadSeconds;
    private final int mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    private final int mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    private final int mMinBandwidthToStartAuxiliaryDownloadKbps;
    private final int mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    private final int mMaxAuxiliaryConcurrentRequests;
    private final int mMaxAuxiliaryRequestsCancellation;

    FixedHeuristicsPlaybackConfig(@Nonnull final Map<String, String> settingOverrides,
                                  @Nonnull final Map<String, String> playbackSettingOverrides,
                                  @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                  @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                                  @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        // The two override maps are handed only to the base class; every get*ConfigValue call
        // below is inherited from it.
        super(settingOverrides, playbackSettingOverrides);
        // Each check throws NullPointerException naming the argument before any value is read;
        // heuristicConfig is used for nothing else.
        Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");

        // Each call pairs a setting key with a fallback; the fallbacks for the buffer lengths come
        // from the client's smooth streaming playback config.
        mForwardBufferLengthSeconds = getIntegerConfigValue("playback_forwardBufferLengthSeconds",
                playbackConfig.getStreamingFutureBufferSizeSeconds(null));
        mBackwardBufferLengthSeconds = getIntegerConfigValue("playback_backwardBufferLengthSeconds",
                playbackConfig.getStreamingPastBufferSizeSeconds(null));
        // The bitrate limits fall back to the class constants, not to a playback config.
        mMaxBitrateKbps = getIntegerConfigValue("playback_maxBitrateKbps", DEFAULT_MAX_BITRATE_KBPS);
        mMinBitrateKbps = getIntegerConfigValue("playback_minBitrateKbps", DEFAULT_MIN_BITRATE_KBPS);
        // The required cache sizes are durations, turned into whole seconds by the int cast.
        mBufferFullnessForPlaybackStartSeconds = getIntegerConfigValue("playback_bufferFullnessForPlaybackStartSeconds",
                (int) playbackConfig.getRequiredCacheSizeForStreamingPlayback(null).getTotalSeconds());
        // This line must stay after the video start field, because that field's resolved value is
        // its fallback: with no audio setting, audio and video start at the same fullness.
        mAudioBufferFullnessForPlaybackStartSeconds =
                getIntegerConfigValue("playback_audioBufferFullnessForPlaybackStartSeconds",
                        mBufferFullnessForPlaybackStartSeconds);
        // The fallback is 0, so asking for padding changes nothing unless this setting is given.
        mBufferFullnessPaddingSeconds = getIntegerConfigValue("playback_bufferFullnessPaddingSeconds", 0);
        mBufferFullnessForPlaybackResumeSeconds = getIntegerConfigValue("playback_bufferFullnessForPlaybackResumeSeconds",
                (int) playbackConfig.getRequiredCacheSizeForResume(null).getTotalSeconds());
        mAudioTransferSpeedVariationFactorToTransferSpeedSharePair =
                getHeuristicsPairConfigValue("playback_audioTransferSpeedVariationFactorToTransferSpeedSharePair",
                        DEFAULT_AUDIO_TRANSFER_SPEED_VARIATION_TO_SHARE);
        mHeuristicAlgorithm = getStringConfigValue("playback_heuristicAlgorithm", HeuristicAlgorithm.MAGNITUDE.name());
        // The live algorithm falls back to the resolved non-live one, so it must be set after it;
        // setting only playback_heuristicAlgorithm then affects both.
        mLiveHeuristicAlgorithm = getStringConfigValue("playback_liveHeuristicAlgorithm", mHeuristicAlgorithm);
        // Falls back to whether the playback config enables switching between audio adaptation
        // sets.
        mNetworkHistoryBasedAudioAdaptationSetSelectionEnabled =
                getBooleanConfigValue("playback_networkHistoryBasedAudioAdaptationSetSelectionEnabled",
                        playbackConfig.isAudioAdaptationSetSwitchingEnabled());
        mAudioVideoDownloadSynchronizationThresholdSeconds =
                getIntegerConfigValue("playback_audioVideoDownloadSynchronizationThresholdSeconds",
                        (int) playbackConfig.getDashAudioVideoDownloadSynchronizationThreshold().getTotalSeconds());
        // This is the only value taken from the live streaming config: its minimum future buffer
        // for dual requests.
        mDelayBehindLiveHeadSeconds = getIntegerConfigValue("playback_delayBehindLiveHeadSeconds",
                liveStreamingPlaybackConfig.getDualRequestsHeuristicsMinFutureBufferSizeSeconds());
        // The auxiliary download limits all fall back to the class constants above.
        mMinBufferFullnessToStartAuxiliaryDownloadSeconds =
                getIntegerConfigValue("playback_minBufferFullnessToStartAuxiliaryDownloadSeconds",
                        DEFAULT_MIN_BUFFER_TO_START_AUXILIARY_DOWNLOAD_SECONDS);
        mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds =
                getIntegerConfigValue("playback_minBufferFullnessToMaintainAuxiliaryDownloadSeconds",
                        DEFAULT_MIN_BUFFER_TO_MAINTAIN_AUXILIARY_DOWNLOAD_SECONDS);
        mMinBandwidthToStartAuxiliaryDownloadKbps =
                getIntegerConfigValue("playback_minBandwidthToStartAuxiliaryDownloadKbps",
                        DEFAULT_MIN_BANDWIDTH_TO_START_AUXILIARY_DOWNLOAD_KBPS);
        mMinBandwidthToMaintainAuxiliaryDownloadKbps =
                getIntegerConfigValue("playback_minBandwidthToMaintainAuxiliaryDownloadKbps",
                        DEFAULT_MIN_BANDWIDTH_TO_MAINTAIN_AUXILIARY_DOWNLOAD_KBPS);
        mMaxAuxiliaryConcurrentRequests = getIntegerConfigValue("playback_maxAuxiliaryConcurrentRequests",
                DEFAULT_MAX_AUXILIARY_CONCURRENT_REQUESTS);
        mMaxAuxiliaryRequestsCancellation = getIntegerConfigValue("playback_maxAuxiliaryRequestsCancellation",
                DEFAULT_MAX_AUXILIARY_REQUESTS_CANCELLATION);
    }

    @Override
    public int getForwardBufferLengthSeconds() {
        return mForwardBufferLengthSeconds;
    }

    @Override
    public int getBackwardBufferLengthSeconds() {
        return mBackwardBufferLengthSeconds;
    }

    @Override
    public int getMaxBitrateKbps() {
        return mMaxBitrateKbps;
    }

    @Override
    public int getMinBitrateKbps() {
        return mMinBitrateKbps;
    }

    /**
     * Audio may need a different start fullness; the padding is added on top when asked for.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds(final boolean isAudio, final boolean padding) {
        // Example: with video start 10, audio start 6 and padding 4, this gives 6 for (true,
        // false), 10 for (true, true) and 14 for (false, true).
        final int start = isAudio ? mAudioBufferFullnessForPlaybackStartSeconds : mBufferFullnessForPlaybackStartSeconds;
        return padding ? start + mBufferFullnessPaddingSeconds : start;
    }

    @Override
    public int getBufferFullnessForPlaybackResumeSeconds() {
        return mBufferFullnessForPlaybackResumeSeconds;
    }

    /**
     * Gives the same result as the two-argument form with both flags false.
     */
    @Override
    public int getBufferFullnessForPlaybackStartSeconds() {
        return mBufferFullnessForPlaybackStartSeconds;
    }

    @Override
    public double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair() {
        // Returns the stored array itself, so every caller shares one instance.
        return mAudioTransferSpeedVariationFactorToTransferSpeedSharePair;
    }

    /**
     * Callers pass whether the content is live.
     */
    @Override
    @Nonnull
    public String getHeuristicAlgorithm(final boolean isLive) {
        // Live content gets the live algorithm; with neither key set, both fall back to the
        // MAGNITUDE name.
        return isLive ? mLiveHeuristicAlgorithm : mHeuristicAlgorithm;
    }

    @Override
    public boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled() {
        return mNetworkHistoryBasedAudioAdaptationSetSelectionEnabled;
    }

    @Override
    public int getAudioVideoDownloadSynchronizationThresholdSeconds() {
        return mAudioVideoDownloadSynchronizationThresholdSeconds;
    }

    @Override
    public int getDelayBehindLiveHeadSeconds() {
        return mDelayBehindLiveHeadSeconds;
    }

    /**
     * These auxiliary limits are returned as resolved; this class checks no order between the
     * start and maintain values.
     */
    @Override
    public int getMinBufferFullnessToStartAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToStartAuxiliaryDownloadSeconds;
    }

    @Override
    public int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds() {
        return mMinBufferFullnessToMaintainAuxiliaryDownloadSeconds;
    }

    @Override
    public int getMinBandwidthToStartAuxiliaryDownloadKbps() {
        return mMinBandwidthToStartAuxiliaryDownloadKbps;
    }

    @Override
    public int getMinBandwidthToMaintainAuxiliaryDownloadKbps() {
        return mMinBandwidthToMaintainAuxiliaryDownloadKbps;
    }

    @Override
    public int getMaxAuxiliaryConcurrentRequests() {
        return mMaxAuxiliaryConcurrentRequests;
    }

    @Override
    public int getMaxAuxiliaryRequestsCancellation() {
        return mMaxAuxiliaryRequestsCancellation;
    }
}
