package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Holds back video downshifts. While at least the no-downshift buffer duration is buffered ahead of
 * the play position the last level is kept; otherwise a lower level is taken only when its bitrate,
 * scaled by the downshift bitrate factor, is below the last level's.
 */
public class DownshiftBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private ContentSessionContext mContext;
    private QualityLevel mLastQuality;

    public DownshiftBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        mContext = Preconditions.checkNotNull(context, "context");
        mLastQuality = null;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo()) {
            return heuristic;
        }
        QualityLevel selected = heuristic;
        if (mLastQuality != null && heuristic.getBitrate() < mLastQuality.getBitrate()) {
            final long bufferedNanos = stream.getChunkTimeInNanos(state.getFragmentNumber()) - mContext.getState().getPlayPositionInNanos();
            final boolean enoughBuffered = bufferedNanos >= mHeuristicConfig.getNoDownshiftBufferDuration().getTotalNanoSeconds();
            final boolean farEnoughBelow = heuristic.getBitrate() * mHeuristicConfig.getDownshiftBitrateFactor() < mLastQuality.getBitrate();
            if (enoughBuffered || !farEnoughBelow) {
                selected = stream.getQualityLevel(state.getFragmentNumber(), mLastQuality);
            }
        }
        mLastQuality = selected;
        return selected;
    }
}
