package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Audio Selection logic based on the AudioTrackIds in the Manifest.
 * For each AudioTrackId that matches an audio stream, one AudioStream and AudioQualityLevel pair is selected.
 *
 * Strategy:
 * <p>- For each AudioTrackId the first matching audio stream is used.
 * <p> -- If the stream's FourCC matches the preferred FourCC (an Atmos preference matches DDP streams), the highest
 * quality level with the preferred FourCC not above the bitrate cap is taken.
 * <p> -- Otherwise the highest quality level of any FourCC not above the bitrate cap is taken.
 * <p> -- If none fits the bitrate cap, the lowest bitrate pair of that stream is taken.
 * <p>- If no AudioTrackId matches any audio stream, the lowest bitrate pair among all audio streams is selected.
 */
public class AudioTrackIdBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    private final List<String> mAudioTrackIds;
    private final int mBitrateCap;
    private final String mPreferredFourCC;

    /**
     * @param audioTrackIds must not be empty. The audio track ids of the streams to be played.
     * @param bitrateCap must be positive. The maximum bitrate allowed in playback.
     * @param preferredFourCC must not be null. The preferred FourCC to match. It indicates whether Atmos audio is used.
     */
    public AudioTrackIdBasedStreamAndQualitySelector(final @Nonnull List<String> audioTrackIds, final int bitrateCap,
            final @Nonnull String preferredFourCC) {
        // These checks throw IllegalStateException, not IllegalArgumentException, on a bad
        // argument.
        mAudioTrackIds = Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkState(mAudioTrackIds.size() > 0, "audioTrackIds cannot be empty");
        Preconditions.checkState(bitrateCap > 0, "bitrate must be positive");
        mBitrateCap = bitrateCap;
        mPreferredFourCC = Preconditions.checkNotNull(preferredFourCC, "preferredFourCC");
    }

    /**
     * @param audioStreams must not be empty. Manifest audio streams.
     * @return not null. At least one audio stream is selected for the video to play.
     */
    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(final @Nonnull List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");
        // audio stream index with empty quality level are not qualified to be a candidate
        Preconditions.checkArgument(audioStreams.get(0).getSortedQualityLevels(
                0).length != 0,
                "audio stream index must have at least one quality level");

        // An Atmos preference is matched against the stream FourCC as DDP. The Atmos test here
        // ignores case, but the stream check below is an exact match.
        String preferredFourCC = mPreferredFourCC;
        if (AudioStreamType.ATMOS.getFourCC().equalsIgnoreCase(mPreferredFourCC)) {
            preferredFourCC = AudioStreamType.DDP.getFourCC();
        }
        final List<AudioStreamAndQualityPair> audioPairs = new ArrayList<>();
        for (final String audioTrackId : mAudioTrackIds) {
            // Every path after a match ends in break, so only the first stream with this track id
            // is used, and output order follows mAudioTrackIds. A repeated track id adds a pair
            // for that stream again.
            for (final StreamIndex streamIndex : audioStreams) {
                // A stream with no quality levels is skipped as an unqualified candidate.
                if (!audioTrackId.equals(streamIndex.getAudioTrackId()) || streamIndex.getSortedQualityLevels(0).length == 0) {
                    continue;
                }

                if (preferredFourCC.equals(streamIndex.getFourCC())) {
                    // The stream is matched with the mapped FourCC, but its levels are filtered
                    // with the original mPreferredFourCC. If none passes under the cap, selection
                    // falls through to any FourCC.
                    final AudioStreamAndQualityPair preferredPair = AudioStreamSelectionUtils.getHighestBitratePair(
                            ImmutableList.of(streamIndex), mPreferredFourCC, mBitrateCap);
                    if (preferredPair != null) {
                        audioPairs.add(preferredPair);
                        break;
                    }
                }

                final AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(
                        ImmutableList.of(streamIndex), mBitrateCap);
                if (pair != null) {
                    audioPairs.add(pair);
                    break;
                }

                // Nothing fits under the cap, so the cheapest level of this stream is kept rather
                // than dropping the track.
                audioPairs.add(AudioStreamSelectionUtils.getLowestBitratePair(ImmutableList.of(streamIndex)));
                break;
            }
        }

        // Reached only when no track id matches any stream, so the returned list is never empty.
        if (audioPairs.isEmpty()) {
            DLog.warnf("Cannot find any audio streams for the given audio track ids, selecting the lowest audio bitrate");
            audioPairs.add(AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
        }
        return audioPairs;
    }
}
