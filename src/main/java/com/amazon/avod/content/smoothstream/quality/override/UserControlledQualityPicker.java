package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Plays the highest allowed level at or below the bitrate the user selected, read for every
 * fragment so a new choice applies at once; the lowest allowed level if all are above it.
 */
public class UserControlledQualityPicker extends OverrideQualityPickerBase {
    private final UserQualityLevelSelector mSelector;

    public UserControlledQualityPicker(@Nonnull final QualityLevelClamperFactory clamperFactory,
                                       @Nonnull final UserQualityLevelSelector selector) {
        super(clamperFactory);
        mSelector = Preconditions.checkNotNull(selector, "selector");
    }

    @Override
    protected QualityLevel pickQuality(final StreamingBitrateSelectionState state, final List<QualityLevel> playable,
                                       final QualityLevel heuristic) {
        final int userBitrate = mSelector.getUserSelectedBitrate();
        QualityLevel selected = playable.get(0);
        for (final QualityLevel level : playable) {
            if (level.getBitrate() <= userBitrate) {
                selected = level;
            }
        }
        return selected;
    }
}
