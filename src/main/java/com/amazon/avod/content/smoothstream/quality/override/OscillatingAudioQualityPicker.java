/*
 * The audio counterpart of the zigzag override. For audio streams it steps through the fragment's
 * sorted levels one step per fragment, using OscillatingQualityPicker.zigzag with the fragment
 * number as the step. Unlike the video overrides, it applies no clamper and has no interval.
 * Non-audio streams, and fragments with no levels, keep the incoming choice.
 */
package com.amazon.avod.content.smoothstream.quality.override;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponent;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;

import javax.annotation.Nonnull;

/**
 * The audio ZIGZAG override: moves one audio level up (then down) with every fragment.
 */
public class OscillatingAudioQualityPicker implements StreamingBitrateSelectionComponent {
    @Override
    public void initialize(@Nonnull final ContentSessionContext context) {
        // Needs nothing from the session.
    }

    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        if (!state.getStream().isAudio()) {
            return heuristic;
        }
        final QualityLevel[] levels = state.getStream().getSortedQualityLevels(state.getFragmentNumber());
        // This guard is needed because zigzag returns 0 for a count of 0, and indexing an empty
        // array would throw.
        if (levels.length == 0) {
            return heuristic;
        }
        // Example: with 3 levels, fragments 0, 1, 2, 3, 4 and 5 take indexes 0, 1, 2, 1, 0 and 1.
        return levels[OscillatingQualityPicker.zigzag(state.getFragmentNumber(), levels.length)];
    }
}
