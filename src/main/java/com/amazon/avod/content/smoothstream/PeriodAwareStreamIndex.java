package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.PeriodView;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;

import javax.annotation.Nonnull;

/**
 * A stream index made of the periods of a multi-period manifest, seen through a {@link PeriodView}.
 */
public interface PeriodAwareStreamIndex extends StreamIndex {
    @Nonnull
    PeriodView getPeriodView();

    /**
     * Rebuilds this index with the given view of the periods (the one of the index it replaces).
     */
    void applyPeriodView(@Nonnull PeriodView periodView) throws ContentException;
}
