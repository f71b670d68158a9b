/*
 * A video override that switches between the first and last allowed level in blocks of mInterval
 * fragments: even block numbers take the lowest level and odd ones the highest. The block number
 * comes from getIntervalIndex, which treats an interval below 1 as 1.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Alternates between the lowest and the highest allowed level every {@code interval} fragments,
 * starting with the lowest.
 */
public class LowestHighestQualityPicker extends OverrideQualityPickerBase {
    private final int mInterval;

    public LowestHighestQualityPicker(@Nonnull final QualityLevelClamperFactory clamperFactory, final int interval) {
        super(clamperFactory);
        mInterval = interval;
    }

    @Override
    protected QualityLevel pickQuality(final StreamingBitrateSelectionState state, final List<QualityLevel> playable,
                                       final QualityLevel heuristic) {
        // Example: with an interval of 5, fragments 0 to 4 form block 0 (lowest), 5 to 9 form
        // block 1 (highest), and 10 to 14 go back to the lowest. With only one allowed level, both
        // branches return it.
        return getIntervalIndex(state, mInterval) % 2 == 0 ? playable.get(0) : playable.get(playable.size() - 1);
    }
}
