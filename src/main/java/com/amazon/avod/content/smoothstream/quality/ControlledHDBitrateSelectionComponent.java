/*
 * Serves as one step in a chain of bitrate selection components: initialize stores the session
 * context, and each selectQuality call receives the level chosen so far and may lower it. For
 * video, the buffered time is the chunk time of the fragment being selected minus the current play
 * position. initialize must run before selectQuality, because selectQuality reads the play
 * position through the stored context.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Keeps video at the lowest HD level (720 lines or more) until enough is buffered ahead of the
 * play position to go above it.
 */
public class ControlledHDBitrateSelectionComponent implements StreamingBitrateSelectionComponent {
    private static final int HD_MIN_HEIGHT = 720;

    private final SmoothStreamingHeuristicConfig mHeuristicConfig;
    /**
     * Null until initialize runs, and selectQuality dereferences it for video streams.
     */
    private ContentSessionContext mContext;

    public ControlledHDBitrateSelectionComponent(@Nonnull final SmoothStreamingHeuristicConfig heuristicConfig) {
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
        // Example: a fragment at 30 s with the play position at 22 s gives 8 s buffered, so a 10 s
        // requirement applies the HD cap.
        final long bufferedNanos = stream.getChunkTimeInNanos(state.getFragmentNumber()) - mContext.getState().getPlayPositionInNanos();
        if (bufferedNanos >= mHeuristicConfig.getBufferedTimeRequiredToGoAboveLowestHDInNanos()) {
            return heuristic;
        }
        for (final QualityLevel level : stream.getSortedQualityLevels(state.getFragmentNumber())) {
            // The cast assumes every level of a video stream is a VideoQualityLevel, and any other
            // level type throws ClassCastException here.
            if (((VideoQualityLevel) level).getMaxHeight() >= HD_MIN_HEIGHT) {
                // The first HD level in sorted order is the lowest one.
                return heuristic.getBitrate() > level.getBitrate() ? level : heuristic;
            }
        }
        // A stream with no level of 720 lines or more leaves the chosen level unchanged.
        return heuristic;
    }
}
