package com.amazon.avod.content.dash.quality.audioselection;

import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Audio Selection logic that starts every playback at a fixed (configured) bitrate: the highest
 * quality level not above that bitrate is selected, or the lowest bitrate pair if none is.
 */
public class FixedAudioStreamAndQualitySelector implements AudioStreamAndQualitySelector {
    private final int mFixedBitrate;

    /**
     * @param fixedBitrate The bitrate playback starts at.
     */
    public FixedAudioStreamAndQualitySelector(final int fixedBitrate) {
        mFixedBitrate = fixedBitrate;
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

        final AudioStreamAndQualityPair pair = AudioStreamSelectionUtils.getHighestBitratePair(audioStreams, mFixedBitrate);
        return ImmutableList.of(pair != null ? pair : AudioStreamSelectionUtils.getLowestBitratePair(audioStreams));
    }
}
