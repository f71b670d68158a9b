package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Zigzags through the allowed levels: one level up every {@code interval} fragments up to the
 * highest, then one level down to the lowest, and so on.
 */
public class OscillatingQualityPicker extends OverrideQualityPickerBase {
    private final int mInterval;

    public OscillatingQualityPicker(@Nonnull final QualityLevelClamperFactory clamperFactory, final int interval) {
        super(clamperFactory);
        mInterval = interval;
    }

    @Override
    protected QualityLevel pickQuality(final StreamingBitrateSelectionState state, final List<QualityLevel> playable,
                                       final QualityLevel heuristic) {
        return playable.get(zigzag(getIntervalIndex(state, mInterval), playable.size()));
    }

    /**
     * @return the position of step {@code step} on a walk 0, 1 .. count-1, count-2 .. 0, 1 ...
     */
    static int zigzag(final int step, final int count) {
        if (count <= 1) {
            return 0;
        }
        final int period = 2 * (count - 1);
        final int position = step % period;
        return position < count ? position : period - position;
    }
}
