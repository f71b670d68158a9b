package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper functions to select AudioStream and AudioQualityLevel pair for DASH player.
 */
public class AudioStreamSelectionUtils {

    /**
     * Get the pair of (AudioStream, AudioQualityLevel) with the lowest quality levels from the list of audio streams.
     *
     * @param audioStreams The list of audio streams to select from. Must not be empty.
     * @return The AudioStreamAndQualityPair object that contains the selected audio stream and its lowest bitrate level.
     */
    @Nonnull
    public static AudioStreamAndQualityPair getLowestBitratePair(final @Nonnull List<StreamIndex> audioStreams) {
        // Only the first stream's level count is checked; later streams with no quality levels
        // are skipped below as unqualified candidates.
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // audio stream index with empty quality level are not qualified to be a candidate
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        int lowestBitrate = Integer.MAX_VALUE;
        StreamIndex lowestBitrateAudioStreamIndex = null;
        for (StreamIndex audioStreamIndex : audioStreams) {
            QualityLevel[] qualityLevels = audioStreamIndex.getSortedQualityLevels(0);
            if (qualityLevels.length == 0) {
                continue;
            }
            int bitrate = qualityLevels[0].getBitrate();
            // Strict comparison keeps the earliest stream in list order when bitrates tie.
            if (bitrate < lowestBitrate) {
                lowestBitrateAudioStreamIndex = audioStreamIndex;
                lowestBitrate = bitrate;
            }
        }
        // The level is cast to AudioQualityLevel, so the streams passed in must hold that subtype.
        return new AudioStreamAndQualityPair(lowestBitrateAudioStreamIndex,
                (AudioQualityLevel) lowestBitrateAudioStreamIndex.getSortedQualityLevels(0)[0]);
    }

    /**
     * Get the pair of (AudioStream, AudioQualityLevel) with the highest bitrate level from the list of audio streams.
     *
     * @param audioStreams The list of audio streams to select from. Must not be empty.
     * @param maxBitrate The maximum bitrate allowed for the selection.
     * @return The AudioStreamAndQualityPair object that contains the selected audio stream and its highest bitrate level.
     * Return null if failed to find a candidate.
     */
    @Nullable
    public static AudioStreamAndQualityPair getHighestBitratePair(final @Nonnull List<StreamIndex> audioStreams,
                                                                  int maxBitrate) {
        return getHighestBitratePair(audioStreams, null, maxBitrate);
    }

    /**
     * Get the pair of (AudioStream, AudioQualityLevel) with the highest bitrate level from the list of audio streams.
     * If preferredFourCC is provided, only quality levels which match the specified FourCC are considered.
     *
     * @param audioStreams The list of audio streams to select from. Must not be empty.
     * @param preferredFourCC The preferred FourCC to match.
     * @param maxBitrate The maximum bitrate allowed for the selection.
     * @return The AudioStreamAndQualityPair object that contains the selected audio stream and its highest bitrate level.
     * Return null if failed to find a candidate.
     */
    @Nullable
    public static AudioStreamAndQualityPair getHighestBitratePair(final @Nonnull List<StreamIndex> audioStreams,
                                                                  @Nullable String preferredFourCC,
                                                                  int maxBitrate) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // audio stream index with empty quality level are not qualified to be a candidate
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(0).length != 0,
                "audio stream index must have at least one quality level");

        // Starting at 0 means a level with bitrate 0 or below is never picked. Example: levels
        // 64000, 128000 and 256000 with maxBitrate 192000 give 128000.
        int bestBitrate = 0;
        AudioQualityLevel bestAudioQuality = null;
        StreamIndex bestAudioStreamIndex = null;
        for (StreamIndex audioStreamIndex : audioStreams) {
            QualityLevel[] qualityLevels = audioStreamIndex.getSortedQualityLevels(0);

            for (int qualityIndex = 0; qualityIndex < qualityLevels.length; ++qualityIndex) {
                int bitrate = qualityLevels[qualityIndex].getBitrate();
                // The FourCC match ignores case. With no preference, every level competes.
                if (preferredFourCC != null && !qualityLevels[qualityIndex].getFourCC().equalsIgnoreCase(preferredFourCC)) {
                    continue;
                }
                // Strict > keeps the first level found at a given bitrate, scanning streams in
                // list order and then levels in sorted order.
                if (bitrate > bestBitrate && bitrate <= maxBitrate) {
                    bestAudioQuality = (AudioQualityLevel) qualityLevels[qualityIndex];
                    bestBitrate = bitrate;
                    bestAudioStreamIndex = audioStreamIndex;
                }
            }
        }
        // Null when no level passes both the FourCC filter and the cap, so callers must handle it.
        return bestAudioQuality != null ? new AudioStreamAndQualityPair(bestAudioStreamIndex, bestAudioQuality) : null;
    }
}
