package com.amazon.avod.media.framework.libraries;

import javax.annotation.Nonnull;

/**
 * A native library that the {@link PlaybackNativeLibrariesLoader} loads when the media system starts.
 */
public interface LoadableNativeLibrary {
    /**
     * @return the library's name without the platform's prefix and suffix ("foo" for libfoo.so).
     */
    @Nonnull
    String getLibraryName();
}
