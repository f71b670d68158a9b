/*
 * A video override that ignores the adaptive choice and returns the last entry of the allowed
 * levels. The base class lists those levels by ascending bitrate and never passes an empty list,
 * so this is the highest allowed bitrate.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Always the highest allowed level.
 */
public class HighestQualityPicker extends OverrideQualityPickerBase {
    public HighestQualityPicker(@Nonnull final QualityLevelClamperFactory clamperFactory) {
        super(clamperFactory);
    }

    @Override
    protected QualityLevel pickQuality(final StreamingBitrateSelectionState state, final List<QualityLevel> playable,
                                       final QualityLevel heuristic) {
        // Because the list is never empty, size() - 1 is at least 0.
        return playable.get(playable.size() - 1);
    }
}
