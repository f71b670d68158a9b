package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnull;

/**
 * One rule of bitrate selection. A component is given the quality level chosen so far and returns
 * the level it allows, which may be the same one.
 */
public interface StreamingBitrateSelectionComponent {
    /**
     * Binds the component to a content session; called before any selection.
     */
    void initialize(@Nonnull ContentSessionContext context);

    /**
     * @param state the stream and fragment being selected for.
     * @param heuristic the quality level chosen so far.
     * @return the quality level this component allows.
     */
    QualityLevel selectQuality(StreamingBitrateSelectionState state, QualityLevel heuristic);
}
