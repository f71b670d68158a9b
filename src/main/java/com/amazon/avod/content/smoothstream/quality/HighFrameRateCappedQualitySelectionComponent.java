package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Limits high-frame-rate video levels: when high frame rate has been turned off for performance
 * issues, the best level that is not high frame rate (at or below the chosen bitrate) is taken;
 * otherwise a high-frame-rate level is kept under the codec's bitrate cap, if one is set.
 */
public class HighFrameRateCappedQualitySelectionComponent implements StreamingBitrateSelectionComponent {
    private final HighFrameRateQualityHolderInterface mHolder;

    public HighFrameRateCappedQualitySelectionComponent(@Nonnull final HighFrameRateQualityHolderInterface holder) {
        mHolder = Preconditions.checkNotNull(holder, "holder");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Reads only the shared holder at selection time.
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        if (!state.getStream().isVideo() || !mHolder.isHighFrameRate(heuristic.getFrameRate())) {
            return heuristic;
        }
        final QualityLevel[] levels = state.getStream().getSortedQualityLevels(state.getFragmentNumber());
        if (!mHolder.isHFRPlaybackAllowedByPerfEvaluator()) {
            QualityLevel best = null;
            QualityLevel lowest = null;
            for (final QualityLevel level : levels) {
                if (mHolder.isHighFrameRate(level.getFrameRate())) {
                    continue;
                }
                if (lowest == null) {
                    lowest = level;
                }
                if (level.getBitrate() <= heuristic.getBitrate()) {
                    best = level;
                }
            }
            if (best != null) {
                return best;
            }
            return lowest == null ? heuristic : lowest;
        }
        final Integer cap = heuristic.getFourCC() == null ? null : mHolder.getBitrateCap(heuristic.getFourCC());
        if (cap == null || heuristic.getBitrate() <= cap) {
            return heuristic;
        }
        QualityLevel capped = null;
        for (final QualityLevel level : levels) {
            if (capped == null || level.getBitrate() <= cap) {
                capped = level;
            }
        }
        return capped;
    }
}
