/*
 * Serves as one bitrate-capping step of the selection chain for video while the buffer is low.
 * Buffered time is the fragment's chunk time minus the play position, compared with the low
 * threshold read in seconds. Bandwidth comes from the current network history or, when there is
 * none, from the initial estimate converted from kilobits to bits per second. A chosen level above
 * bandwidth times the lookup factor is replaced by the highest fitting level of the fragment, or
 * by its lowest level when none fits.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * While the video buffered ahead of the play position is under the low threshold, caps video at
 * the level the network is known to carry: the current network's measured bandwidth (or the initial
 * estimate when there is no history) times the lookup factor.
 */
public class LowBufferBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private static final long NANOS_PER_SECOND = 1000000000L;
    private static final int BITS_PER_KILOBIT = 1000;

    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final NetworkHistoryManager mNetworkHistoryManager;
    private ContentSessionContext mContext;

    public LowBufferBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                              @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
                                              @Nonnull final NetworkHistoryManager networkHistoryManager) {
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mNetworkHistoryManager = Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo()) {
            return heuristic;
        }
        final long bufferedNanos = stream.getChunkTimeInNanos(state.getFragmentNumber()) - mContext.getState().getPlayPositionInNanos();
        // The threshold is in seconds, so 2 becomes 2000000000 ns. At or above it, the chosen
        // level passes through uncapped.
        if (bufferedNanos >= mHeuristicConfig.getLowThreshhold() * NANOS_PER_SECOND) {
            return heuristic;
        }
        final NetworkHistory history = mNetworkHistoryManager.getCurrentNetworkHistory();
        // Example: with no history and an estimate of 3000 kbps, bandwidth is 3000000 bps, and a
        // lookup factor of 0.8 then gives maxBitrate 2400000.
        final long bandwidthBps = history != null
                ? history.getBandwidth()
                : (long) mPlaybackConfig.getInitalBandwidthEstimateKbps() * BITS_PER_KILOBIT;
        // A long multiplied by a float yields a float, so the bitrate comparison below is done in
        // float.
        final float maxBitrate = bandwidthBps * mHeuristicConfig.getLookupFactor();
        if (heuristic.getBitrate() <= maxBitrate) {
            return heuristic;
        }
        final QualityLevel[] levels = stream.getSortedQualityLevels(state.getFragmentNumber());
        // levels[0] is the fallback when even the lowest level exceeds the limit, and an empty
        // array throws here.
        QualityLevel capped = levels[0];
        // Since levels rise in bitrate, the last match is the highest level not above maxBitrate.
        for (final QualityLevel level : levels) {
            if (level.getBitrate() <= maxBitrate) {
                capped = level;
            }
        }
        return capped;
    }
}
