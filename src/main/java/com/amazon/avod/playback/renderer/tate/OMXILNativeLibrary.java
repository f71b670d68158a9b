/*
 * Gives the library loader the name of the secure renderer's shared library.
 */
package com.amazon.avod.playback.renderer.tate;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import javax.annotation.Nonnull;

/**
 * The OMX IL secure renderer library (libAIVSecureRenderer.so).
 */
public class OMXILNativeLibrary implements LoadableNativeLibrary {
    @Nonnull
    @Override
    public String getLibraryName() {
        // Bare name, without the file's lib prefix and .so suffix.
        return "AIVSecureRenderer";
    }
}
