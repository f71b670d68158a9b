package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Audio Selection logic based on the preferred audio format. One AudioStream and AudioQualityLevel
 * pair is selected among all the given audio streams.
 *
 * Strategy:
 * <p>- The highest quality level with the preferred FourCC not above the bitrate cap is taken.
 * <p>- Otherwise the highest quality level of any FourCC not above the bitrate cap is taken.
 * <p>- If none fits the bitrate cap, the lowest bitrate pair is taken.
 */
public class AudioFormatBasedStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    private final int mBitrateCap;
    private final String mPreferredFourCC;

    /**
     * @param bitrateCap must be positive. The maximum bitrate allowed in playback.
     * @param preferredFourCC must not be null. The FourCC of the preferred audio format.
     */
    public AudioFormatBasedStreamAndQualitySelector(final int bitrateCap, final @Nonnull String preferredFourCC) {
        Preconditions.checkState(bitrateCap > 0, "bitrate must be positive");
        mBitrateCap = bitrateCap;
        mPreferredFourCC = Preconditions.checkNotNull(preferredFourCC, "preferredFourCC");
    }

    /**
     * @param audioStreams must not be empty. Manifest audio streams.
     * @return not null. Exactly one audio stream is selected for the video to play.
     */
    @Nonnull
    @Override
    public List<AudioStreamAndQualityPair> select(final @Nonnull List<StreamIndex> audioStreams) {
        Preconditions.checkNotNull(audioStreams, "audioStreams");
        Preconditions.checkArgument(!audioStreams.isEmpty(), "audioStreams cannot be empty");

        AudioStreamAndQualityPair pair =
                AudioStreamSelectionUtils.getHighestBitratePair(audioStreams, mPreferredFourCC, mBitrateCap);
        if (pair == null) {
            pair = AudioStreamSelectionUtils.getHighestBitratePair(audioStreams, mBitrateCap);
        }
        if (pair == null) {
            pair = AudioStreamSelectionUtils.getLowestBitratePair(audioStreams);
        }
        return ImmutableList.of(pair);
    }
}
