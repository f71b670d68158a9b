package com.amazon.avod.playerheuristics;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.annotation.Nonnull;

/**
 * Binds the native library of the player heuristics engine, which the media system loads at
 * start with the other playback libraries.
 */
@dagger.Module
public class PlayerHeuristicsModule_Dagger {
    /** The player heuristics engine native library (libAIVHeuristics.so). */
    private static final LoadableNativeLibrary NATIVE_LIBRARY = new LoadableNativeLibrary() {
        @Nonnull
        @Override
        public String getLibraryName() {
            return "AIVHeuristics";
        }
    };

    @Provides
    @IntoSet
    LoadableNativeLibrary providePlayerHeuristicsNativeLibrary() {
        return NATIVE_LIBRARY;
    }
}
