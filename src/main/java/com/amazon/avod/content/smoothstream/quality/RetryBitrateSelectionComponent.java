/*
 * For video streams, remembers the stream index, fragment number and level it last returned, and
 * treats a second call for the same stream and fragment as a retry. On a retry it caps the level
 * at the previous level's bitrate times the configured retry downswitch factor. Non-video calls
 * pass through and leave the remembered state alone. initialize clears that memory, so the first
 * selection after it never counts as a retry.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * When a video fragment is selected for again (a retry), downswitches it: the highest level whose
 * bitrate is within the previous try's bitrate times the retry downswitch factor, or the lowest level.
 */
public class RetryBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    /**
     * The -1 values mean nothing is remembered yet, but it is the null check on mLastQuality in
     * selectQuality that actually blocks the retry path.
     */
    private int mLastStreamIndex = -1;
    private int mLastFragmentNumber = -1;
    private QualityLevel mLastQuality;

    public RetryBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
        mHeuristicConfig = Preconditions.checkNotNull(heuristicConfig, "heuristicConfig");
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        Preconditions.checkNotNull(context, "context");
        mLastStreamIndex = -1;
        mLastFragmentNumber = -1;
        mLastQuality = null;
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        final StreamIndex stream = state.getStream();
        if (!stream.isVideo()) {
            return heuristic;
        }
        QualityLevel selected = heuristic;
        if (mLastQuality != null && stream.getIndex() == mLastStreamIndex && state.getFragmentNumber() == mLastFragmentNumber) {
            // Example: a previous level of 3000000 bps and a factor of 0.5 give a maxBitrate of
            // 1500000; with levels of 800k, 1.2M and 2M, the loop ends on 1.2M.
            final float maxBitrate = mLastQuality.getBitrate() * mHeuristicConfig.getStreamingFragmentRetryDownswitchFactor();
            final QualityLevel[] levels = stream.getSortedQualityLevels(state.getFragmentNumber());
            // Starting from index 0 means the lowest level is used when every level is above the
            // cap. With levels in ascending bitrate, the loop keeps the last level under the cap,
            // which is the highest such level.
            QualityLevel retry = levels[0];
            for (final QualityLevel level : levels) {
                if (level.getBitrate() <= maxBitrate) {
                    retry = level;
                }
            }
            // The retry level replaces the earlier components' choice only when it is strictly
            // lower, so a retry never raises quality.
            if (retry.getBitrate() < heuristic.getBitrate()) {
                DLog.devf("RETRY DOWNSWITCH! fragment %s, previous: %s, retry: %s", state.getFragmentNumber(), mLastQuality, retry);
                selected = retry;
            }
        }
        // The state is recorded even when no downswitch happened, so a later call for this
        // fragment is seen as a retry. Because the returned level is what is stored, each further
        // retry cuts down from the already reduced level.
        mLastStreamIndex = stream.getIndex();
        mLastFragmentNumber = state.getFragmentNumber();
        mLastQuality = selected;
        return selected;
    }
}
