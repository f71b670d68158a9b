/*
 * Parses a DASH manifest held in a ByteBuffer into a Manifest by passing the buffer and the DRM
 * scheme to a DashManifestJni. That wrapper is built once from the given native library loader,
 * and every parse call reuses it.
 */
package com.amazon.avod.smoothstream.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.playback.drm.DrmScheme;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Manifest Parser for DASH manifests
 */
public class DashManifestParser implements ManifestParser {
    private final DashManifestJni mManifestJni;

    public DashManifestParser(@Nonnull final PlaybackNativeLibrariesLoader nativeLibraryLoader) {
        mManifestJni = new DashManifestJni(nativeLibraryLoader);
    }

    @Override
    public Manifest parse(@Nonnull final ByteBuffer manifestByteBuffer, @Nonnull final DrmScheme drmScheme) throws ContentException {
        // The result and any ContentException come straight from the native-backed wrapper; this
        // class adds no checks of its own.
        return mManifestJni.parse(manifestByteBuffer, drmScheme);
    }
}
