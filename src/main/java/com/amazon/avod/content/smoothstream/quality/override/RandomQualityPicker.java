/*
 * A video override that draws a random allowed level at the first fragment of each block of
 * mInterval fragments and keeps that position for the rest of the block. The remembered block and
 * position are shared across calls, which is why pickQuality is synchronized.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;

/**
 * Picks an allowed level at random, a new one every {@code interval} fragments.
 */
public class RandomQualityPicker extends OverrideQualityPickerBase {
    private final int mInterval;
    private final Random mRandom = new Random();
    /**
     * Starting at -1 makes the first call always draw a position.
     */
    private int mLastIntervalIndex = -1;
    private int mLastPosition;

    public RandomQualityPicker(@Nonnull final QualityLevelClamperFactory clamperFactory, final int interval) {
        super(clamperFactory);
        mInterval = interval;
    }

    @Override
    protected synchronized QualityLevel pickQuality(final StreamingBitrateSelectionState state, final List<QualityLevel> playable,
                                                    final QualityLevel heuristic) {
        final int intervalIndex = getIntervalIndex(state, mInterval);
        // A new draw happens only when the block number changes. Because only the last block is
        // kept, returning to an earlier block number also draws anew.
        if (intervalIndex != mLastIntervalIndex) {
            mLastIntervalIndex = intervalIndex;
            mLastPosition = mRandom.nextInt(playable.size());
        }
        // The position was drawn against an earlier list, and this fragment's allowed list can be
        // shorter, so min keeps the index in range: position 4 with 3 levels returns index 2.
        return playable.get(Math.min(mLastPosition, playable.size() - 1));
    }
}
