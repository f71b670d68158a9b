package com.amazon.avod.playback.renderer.visualon;

import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Provider;

/**
 * Asks the VisualOn library what the device can do, once the playback libraries have loaded.
 * Gives null when the library is not loaded.
 */
class VisualOnDeviceCapabilityProvider implements Provider<DeviceCapability> {
    private final PlaybackNativeLibrariesLoader mLoader;
    private volatile boolean mLibraryLoaded;

    VisualOnDeviceCapabilityProvider(@Nonnull final PlaybackNativeLibrariesLoader loader) {
        mLoader = Preconditions.checkNotNull(loader, "loader");
        loader.addLibraryLoadedListener(VisualOnNativeLibrary.class, new PlaybackNativeLibrariesLoader.LibraryLoadedListener() {
            @Override
            public void onLibraryLoaded(@Nullable final String loadedLibraryPath) {
                // The loader hands out this very string for a library it did not load.
                mLibraryLoaded = loadedLibraryPath != PlaybackNativeLibrariesLoader.NATIVE_LIBRARY_PATH_NOT_LOADED;
            }
        });
    }

    @Nullable
    @Override
    public DeviceCapability get() {
        if (!mLoader.waitForInitialization() || !mLibraryLoaded) {
            return null;
        }
        return VisualOnRendererJni.getDeviceCapability();
    }
}
