/*
 * Holds a list of presentation factories that is fixed once at construction and answers each
 * request by walking it in order, so an earlier factory shadows later ones for any request it
 * accepts. When every factory declines, the caller receives null.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Asks each known {@link VideoPresentationFactory} in turn and returns the first presentation made.
 * The Sye factory is asked first (it only takes live streams it can play); the bound factories
 * follow.
 */
@Singleton
public class FirstMatchVideoPresentationFactory implements VideoPresentationFactory {
    /**
     * Immutable after construction. Element 0 is the Sye factory, and the rest keep the injected
     * Set's iteration order, which decides their priority among themselves.
     */
    private final List<VideoPresentationFactory> mFactories;

    @Inject
    public FirstMatchVideoPresentationFactory(@Nonnull final SyeVideoPresentationFactory syeVideoPresentationFactory,
                                              @Nonnull final Set<VideoPresentationFactory> videoPresentationFactories) {
        // checkNotNull throws NullPointerException naming the argument when either argument is
        // null; ImmutableList also throws if the set holds a null element.
        mFactories = ImmutableList.<VideoPresentationFactory>builder()
                .add(Preconditions.checkNotNull(syeVideoPresentationFactory, "syeVideoPresentationFactory"))
                .addAll(Preconditions.checkNotNull(videoPresentationFactories, "videoPresentationFactories"))
                .build();
    }

    @Override
    @Nullable
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification videoSpec,
                                                  @Nullable final File storagePath,
                                                  @Nonnull final VideoOptions videoOptions) {
        // Example: with the list [Sye, A, B], if Sye returns null and A returns a presentation,
        // A's presentation is returned and B is never asked.
        for (final VideoPresentationFactory factory : mFactories) {
            final VideoPresentation presentation = factory.newVideoPresentation(videoSpec, storagePath, videoOptions);
            if (presentation != null) {
                return presentation;
            }
        }
        // Reached when the list is exhausted, which happens when every factory returned null.
        return null;
    }
}
