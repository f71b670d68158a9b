package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Panic mode: when the video buffered ahead of the play position falls below the panic threshold,
 * the lowest quality level of the fragment is taken, whatever was chosen so far.
 */
public class PanicModeBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private ContentSessionContext mContext;

    public PanicModeBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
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
        // Buffered content is the time from the play position to the fragment being selected for.
        final long bufferedNanos = stream.getChunkTimeInNanos(state.getFragmentNumber()) - mContext.getState().getPlayPositionInNanos();
        if (bufferedNanos >= mHeuristicConfig.getPanicModeBufferThresholdInNanos()) {
            return heuristic;
        }
        final QualityLevel lowest = stream.getSortedQualityLevels(state.getFragmentNumber())[0];
        if (lowest.getBitrate() < heuristic.getBitrate()) {
            DLog.devf("PANIC MODE! buffered %s ns, heuristic: %s, lowest: %s", bufferedNanos, heuristic, lowest);
            return lowest;
        }
        return heuristic;
    }
}
