package com.amazon.avod.media.playback;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates the {@link VideoPresentation} for a piece of content.
 */
public interface VideoPresentationFactory {
    /**
     * @param videoSpec what to play.
     * @param storagePath a folder the presentation may keep its files in, or null.
     * @param videoOptions options of this playback.
     * @return a new presentation, or null if this factory cannot play the content.
     */
    @Nullable
    VideoPresentation newVideoPresentation(@Nonnull VideoSpecification videoSpec,
                                           @Nullable File storagePath,
                                           @Nonnull VideoOptions videoOptions);
}
