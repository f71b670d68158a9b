package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.Provides;
import dagger.multibindings.IntoSet;

import javax.annotation.Nonnull;

/**
 * Binds the native library of the Smooth Streaming pipeline, which the media system loads at
 * start with the other playback libraries.
 */
@dagger.Module
public class SmoothStreamModule_Dagger {
    /** The Smooth Streaming native library (libAIVSmoothStream.so). */
    private static final LoadableNativeLibrary SMOOTH_STREAM_NATIVE_LIBRARY = new LoadableNativeLibrary() {
        @Nonnull
        @Override
        public String getLibraryName() {
            return "AIVSmoothStream";
        }
    };

    @Provides
    @IntoSet
    LoadableNativeLibrary provideSmoothStreamNativeLibrary() {
        return SMOOTH_STREAM_NATIVE_LIBRARY;
    }
}
