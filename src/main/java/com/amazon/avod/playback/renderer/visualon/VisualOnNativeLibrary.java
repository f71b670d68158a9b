package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The VisualOn software renderer library (libAIVVisualOnRenderer.so).
 */
public class VisualOnNativeLibrary implements LoadableNativeLibrary {
    /**
     * @param context the app the library is loaded for; the library is found by name alone.
     */
    public VisualOnNativeLibrary(@Nonnull final MediaSystemSharedContext context) {
        Preconditions.checkNotNull(context, "context");
    }

    @Nonnull
    @Override
    public String getLibraryName() {
        return "AIVVisualOnRenderer";
    }
}
