/*
 * Read-only view of playback settings for the heuristics engine: forward and backward buffer
 * lengths, bitrate bounds, buffer-fullness thresholds for start and resume, audio-related choices,
 * and limits for auxiliary downloads. Units are in the method names.
 */
package com.amazon.avod.content.dash.quality.heuristic;

import javax.annotation.Nonnull;

/**
 * Provides read access to Heuristics playback settings.
 */
public interface HeuristicsPlaybackConfig {
    int getForwardBufferLengthSeconds();
    int getBackwardBufferLengthSeconds();

    int getMaxBitrateKbps();
    int getMinBitrateKbps();

    /**
     * Overload that takes audio and padding flags; the no-argument version below returns a single
     * value.
     */
    int getBufferFullnessForPlaybackStartSeconds(boolean isAudio, boolean padding);
    int getBufferFullnessForPlaybackResumeSeconds();
    int getBufferFullnessForPlaybackStartSeconds();

    double[][] getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();

    @Nonnull
    String getHeuristicAlgorithm(boolean isAudio);

    boolean isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled();

    int getAudioVideoDownloadSynchronizationThresholdSeconds();

    int getDelayBehindLiveHeadSeconds();

    int getMinBufferFullnessToStartAuxiliaryDownloadSeconds();
    int getMinBufferFullnessToMaintainAuxiliaryDownloadSeconds();

    /**
     * Bandwidth thresholds in Kbps, paired with the buffer-fullness thresholds above.
     */
    int getMinBandwidthToStartAuxiliaryDownloadKbps();
    int getMinBandwidthToMaintainAuxiliaryDownloadKbps();

    int getMaxAuxiliaryConcurrentRequests();
    int getMaxAuxiliaryRequestsCancellation();
}
