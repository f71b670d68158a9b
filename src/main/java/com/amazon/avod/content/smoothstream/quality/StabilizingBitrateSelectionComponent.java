/*
 * Holds back video upshifts. It remembers the level it last let through and the chunk time of the
 * last bitrate change, and refuses a higher bitrate while the fragment's chunk time is less than
 * the configured no-upshift buffer duration past that change. Downshifts and same-bitrate choices
 * go through and update this memory; a refused upshift leaves it unchanged. initialize clears the
 * remembered level, so the first video fragment after it is accepted as it is.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video from switching up too often: after a switch, an upshift is allowed only once the
 * fragments have moved on by the no-upshift buffer duration. Downshifts pass through.
 */
public class StabilizingBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    private QualityLevel mLastQuality;
    /**
     * initialize does not reset this field, but the first video call afterwards overwrites it
     * because mLastQuality is null at that point.
     */
    private long mLastSwitchChunkTimeNanos;

    public StabilizingBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        Preconditions.checkNotNull(context, "context");
        mLastQuality = null;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo()) {
            return heuristic;
        }
        final long chunkTimeNanos = stream.getChunkTimeInNanos(state.getFragmentNumber());
        if (mLastQuality == null) {
            mLastQuality = heuristic;
            mLastSwitchChunkTimeNanos = chunkTimeNanos;
            return heuristic;
        }
        // Example: with the last switch at chunk time 10 s and a duration of 6 s, an upshift for a
        // fragment at 14 s (4 s later) is refused, while one at 16 s passes because the comparison
        // is strict.
        if (heuristic.getBitrate() > mLastQuality.getBitrate()
                && chunkTimeNanos - mLastSwitchChunkTimeNanos < mHeuristicConfig.getNoUpshiftBufferDuration().getTotalNanoSeconds()) {
            // The held level is looked up through the stream for this fragment rather than
            // returned as the stored object. Because the memory stays untouched, the hold lasts
            // until the duration has passed.
            return stream.getQualityLevel(state.getFragmentNumber(), mLastQuality);
        }
        // Bitrates are compared rather than objects, so the same bitrate in a later fragment does
        // not restart the window; a downshift does restart it.
        if (heuristic.getBitrate() != mLastQuality.getBitrate()) {
            mLastSwitchChunkTimeNanos = chunkTimeNanos;
        }
        mLastQuality = heuristic;
        return heuristic;
    }
}
