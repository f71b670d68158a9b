/*
 * Runs a fixed list of selection components in order. initialize forwards the session to every
 * component, and selectQuality threads the level through them, each component receiving the
 * previous one's result. Order therefore matters, because a later component can replace anything
 * an earlier one chose.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An ordered chain of selection components: each one is handed the level the ones before it chose.
 */
public class StreamingBitrateSelectionComponentSet {
    /**
     * A shared set with no components: initialize does nothing and selectQuality returns the level
     * it is given.
     */
    public static final StreamingBitrateSelectionComponentSet EMPTY_SET =
            new StreamingBitrateSelectionComponentSet(ImmutableList.<StreamingBitrateSelectionComponent>of());

    private final ImmutableList<StreamingBitrateSelectionComponent> mComponents;

    public StreamingBitrateSelectionComponentSet(@Nonnull final List<StreamingBitrateSelectionComponent> components) {
        // Copying means later changes to the caller's list do not affect the set;
        // ImmutableList.copyOf also rejects null elements with a NullPointerException.
        mComponents = ImmutableList.copyOf(Preconditions.checkNotNull(components, "components"));
    }

    public void initialize(@Nonnull final ContentSessionContext context) {
        for (final StreamingBitrateSelectionComponent component : mComponents) {
            component.initialize(context);
        }
    }

    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, final QualityLevel heuristic) {
        // With no components, the incoming level is returned unchanged.
        QualityLevel selected = heuristic;
        for (final StreamingBitrateSelectionComponent component : mComponents) {
            selected = component.selectQuality(state, selected);
        }
        return selected;
    }
}
