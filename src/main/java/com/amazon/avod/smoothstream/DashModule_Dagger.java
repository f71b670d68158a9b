package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.annotation.Nonnull;

/**
 * Binds the native library of the DASH pipeline, which the media system loads at
 * start with the other playback libraries.
 */
@dagger.Module
public class DashModule_Dagger {
    /** The DASH pipeline native library (libAIVDash.so). */
    private static final LoadableNativeLibrary NATIVE_LIBRARY = new LoadableNativeLibrary() {
        @Nonnull
        @Override
        public String getLibraryName() {
            return "AIVDash";
        }
    };

    @Provides
    @IntoSet
    LoadableNativeLibrary provideDashNativeLibrary() {
        return NATIVE_LIBRARY;
    }
}
