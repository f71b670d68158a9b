package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.framework.network.NetworkHistory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Audio Selection logic that only considers the network bandwidth and the variation.
 */
public class NetworkHistoryAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    private final Heuristics mHeuristics;
    private final NetworkHistoryManager mNetworkHistoryManager;

    /** Upper limit on the selected audio bitrate. */
    private final int mMaxBitrate;

    /**
     * A 2-D array of factor and share pairs.
     * The value of [i][0] is the multiple of the bandwidth standard deviation subtracted from the
     * average bandwidth. [i][1] is the share of the remaining bandwidth that can be allocated to audio.
     */
    private final double[][] mAudioTransferSpeedVariationToSpeedShare;

    /**
     * {@link #mAudioTransferSpeedVariationToSpeedShare} lists the possible given these 2 factors
     * the max bandwidth that can be allocated to the audio stream. This returns the minimum among
     * them.
     */
    long getMaximumSupportedBitrate(final long bandwidthBitsPerSecond, final long variationBitsPerSecond)
    {
        // Each pair yields share × (bandwidth − factor × stdev), and the smallest result wins
        // before mMaxBitrate caps it. Example: bandwidth 2000000, stdev 500000, and pairs {1.0,
        // 0.5} and {2.0, 0.8} give 750000 and 800000, so 750000. With mMaxBitrate 640000, the
        // result is 640000. An empty array leaves Long.MAX_VALUE, so mMaxBitrate alone applies. A
        // large stdev can drive the result to zero or below.
        long maxBandwidthAudio = Long.MAX_VALUE;

        for (int i = 0, len = mAudioTransferSpeedVariationToSpeedShare.length; i < len; ++i) {
            // The cast to long drops the fraction.
            long maxBandwidthAudioInStep = (long)
                    ( mAudioTransferSpeedVariationToSpeedShare[i][1] * (
                            bandwidthBitsPerSecond - mAudioTransferSpeedVariationToSpeedShare[i][0] * variationBitsPerSecond));

            maxBandwidthAudio = Math.min(maxBandwidthAudio, maxBandwidthAudioInStep);
        }

        return Math.min(mMaxBitrate, maxBandwidthAudio);
    }

    /**
     * Find the highest supported quality from the audio streams information.
     * @param audioStreams must not be empty. Manifest audio streams.
     * @param maxBitrateBps given that we cannot allocate more than this limit, we try to compute
     *               the highest supported audio stream and quality.
     * @return an {@link AudioStreamAndQualityPair} that is the supported pair and the max possible
     * quality
     */
    AudioStreamAndQualityPair getHighestSupportedQuality(@Nonnull List<StreamIndex> audioStreams, final int maxBitrateBps) {
        int bestBitrateSupported = 0;
        StreamIndex bestAudioStreamSoFar = null;

        for (final StreamIndex audioStream : audioStreams) {
            // Only element 0 of each stream is compared, so this picks a stream and returns its
            // element 0 level, never a different level within it. A stream with no levels is
            // skipped as an unqualified candidate.
            if (audioStream.getSortedQualityLevels(0).length == 0) {
                continue;
            }
            final int bitrate = audioStream.getSortedQualityLevels(0)[0].getBitrate();
            if (bitrate > bestBitrateSupported && bitrate <= maxBitrateBps) {
                bestAudioStreamSoFar = audioStream;
                bestBitrateSupported = bitrate;
            }
        }

        // Nothing fits when the limit is below every stream's element 0 bitrate, including any
        // limit of zero or less.
        if (bestAudioStreamSoFar == null) {
            // If we didn't find the supported stream, return the lowest bitrate audio pair
            return AudioStreamSelectionUtils.getLowestBitratePair(audioStreams);
        }

        return new AudioStreamAndQualityPair(bestAudioStreamSoFar,
                (AudioQualityLevel) bestAudioStreamSoFar.getSortedQualityLevels(0)[0]);
    }

    /**
     * @param heuristics must not be null. To compute the transfer speed.
     * @param networkHistoryManager must not be null. To compute the variation in bandwidth available
     *                              from previous history.
     * @param maxBitrate The max bitrate allowed in this selector
     */
    public NetworkHistoryAudioStreamAndQualitySelector(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                                       @Nonnull final Heuristics heuristics,
                                                       final int maxBitrate) {
        this.mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
        this.mNetworkHistoryManager = Preconditions.checkNotNull(networkHistoryManager, "networkHistoryManager");
        Preconditions.checkNotNull(mHeuristics.getHeuristicsPlaybackConfig(), "heuristicPlaybackConfig");
        // The config is checked non-null first because it is dereferenced here. The pair array is
        // fetched once, at construction.
        this.mAudioTransferSpeedVariationToSpeedShare = mHeuristics.getHeuristicsPlaybackConfig().
                getAudioTransferSpeedVariationFactorToTransferSpeedSharePair();
        mMaxBitrate = maxBitrate;
    }

    /**
     * @param audioStreams must not be empty. Manifest audio streams.
     * @return not null. At least one audio stream is selected for the video to play.
     */
    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(final @Nonnull List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(audioStreams.size() > 0, "Number of audio streams must be positive");

        long bandwidthBitsPerSecond;
        long bandwidthStandardDeviationBitsPerSecond;
        final long bandwidthBytesPerSecond = mHeuristics.getBandwidthAverageBytesPerSecond();
        final long bandwidthStandardDeviationBytesPerSecond = mHeuristics.getBandwidthStandardDeviationBytesPerSecond();

        // A zero heuristic average is treated as no measurement, so network history supplies both
        // values instead. The stdev always comes from the same source as the average. Heuristic
        // values are bytes per second and are converted to bits.
        if (bandwidthBytesPerSecond != 0) {
            bandwidthBitsPerSecond = DataUnit.BYTES.toBits(bandwidthBytesPerSecond);
            bandwidthStandardDeviationBitsPerSecond = DataUnit.BYTES.toBits(
                    bandwidthStandardDeviationBytesPerSecond);
        } else {
            final NetworkHistory networkHistory = mNetworkHistoryManager.getCurrentNetworkHistory();
            // With no history, both values are 0, every step yields 0, nothing fits, and the
            // lowest bitrate pair is selected.
            bandwidthBitsPerSecond = networkHistory == null ? 0 : networkHistory.getHeuristicAverageBandwidthBps();
            bandwidthStandardDeviationBitsPerSecond = networkHistory == null ? 0 : networkHistory.getHeuristicStdevBandwidthBps();
        }
        QALog.newQALog(QALog.QAEvent.HEURISTIC_NETWORK_INFO_LOAD)
                .addMetric(QALog.QAMetric.BANDWIDTH, bandwidthBitsPerSecond)
                .addMetric(QALog.QAMetric.BANDWIDTH_STDEV, bandwidthStandardDeviationBitsPerSecond)
                .send();

        final long maxBandwidthForAudio = getMaximumSupportedBitrate(
                bandwidthBitsPerSecond, bandwidthStandardDeviationBitsPerSecond);
        final AudioStreamAndQualityPair selectedAudioStreamAndQualityPair =
                getHighestSupportedQuality(audioStreams, (int) maxBandwidthForAudio);
        return ImmutableList.of(selectedAudioStreamAndQualityPair);
    }
}
