package com.amazon.avod.drm;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import javax.annotation.Nonnull;

/**
 * The software PlayReady library (libAIVSoftwarePlayReady.so), which the software PlayReady DRM
 * framework works through.
 */
public class SoftwarePlayReadyNativeLibrary implements LoadableNativeLibrary {
    @Nonnull
    @Override
    public String getLibraryName() {
        return "AIVSoftwarePlayReady";
    }
}
