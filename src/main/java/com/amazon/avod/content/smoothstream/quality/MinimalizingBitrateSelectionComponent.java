package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video at the lowest quality level of each fragment, as long as the buffered content stays
 * under the heuristic's high threshold; above it the level chosen so far is kept. The heuristic
 * config blacklists this component by default.
 */
public class MinimalizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private static final long NANOS_PER_SECOND = 1000000000L;

    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private ContentSessionContext mContext;

    public MinimalizingBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo()) {
            return heuristic;
        }
        final long bufferedNanos = stream.getChunkTimeInNanos(state.getFragmentNumber()) - mContext.getState().getPlayPositionInNanos();
        if (bufferedNanos >= mHeuristicConfig.getHighThreshhold() * NANOS_PER_SECOND) {
            return heuristic;
        }
        return stream.getSortedQualityLevels(state.getFragmentNumber())[0];
    }
}
