package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video at or below the sustainable quality level the session state holds (set once playback
 * showed that the device cannot keep up with higher levels). Without such a level, nothing changes.
 */
public class PlaybackPerformanceBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private ContentSessionContext mContext;

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        if (!state.getStream().isVideo()) {
            return heuristic;
        }
        final QualityLevel sustainable = mContext.getState().getSustainableQualityLevel();
        if (sustainable == null || heuristic.getBitrate() <= sustainable.getBitrate()) {
            return heuristic;
        }
        QualityLevel capped = null;
        for (final QualityLevel level : state.getStream().getSortedQualityLevels(state.getFragmentNumber())) {
            if (capped == null || level.getBitrate() <= sustainable.getBitrate()) {
                capped = level;
            }
        }
        return capped == null ? heuristic : capped;
    }
}
