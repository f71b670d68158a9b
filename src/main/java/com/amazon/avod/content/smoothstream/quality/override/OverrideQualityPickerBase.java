package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base of the video ABR overrides: ignores the adaptive choice and picks among the levels of the
 * fragment that the session's server-configured clamper allows (all levels if it allows none).
 */
public abstract class OverrideQualityPickerBase implements StreamingBitrateSelectionComponent {
    private final QualityLevelClamperFactory mClamperFactory;
    private QualityLevelClamper mClamper;

    protected OverrideQualityPickerBase(@Nonnull final QualityLevelClamperFactory clamperFactory) {
        mClamperFactory = Preconditions.checkNotNull(clamperFactory, "clamperFactory");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mClamper = mClamperFactory.newServerConfigurableQualityLevelClamper(context.getManifest());
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final QualityLevel[] levels = state.getStream().getSortedQualityLevels(state.getFragmentNumber());
        final List<QualityLevel> playable = new ArrayList<>(levels.length);
        for (final QualityLevel level : levels) {
            if (mClamper == null || mClamper.isPlayable(level)) {
                playable.add(level);
            }
        }
        if (playable.isEmpty()) {
            for (final QualityLevel level : levels) {
                playable.add(level);
            }
        }
        if (playable.isEmpty()) {
            return heuristic;
        }
        return pickQuality(state, playable, heuristic);
    }

    /**
     * @param playable the allowed levels of the fragment, by ascending bitrate; never empty.
     */
    protected abstract QualityLevel pickQuality(StreamingBitrateSelectionState state, List<QualityLevel> playable,
                                                QualityLevel heuristic);

    /**
     * @return the number of the block of {@code interval} fragments the fragment falls in.
     */
    protected static int getIntervalIndex(final StreamingBitrateSelectionState state, final int interval) {
        return state.getFragmentNumber() / Math.max(1, interval);
    }
}
