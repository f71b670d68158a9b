package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.playback.drm.DrmScheme;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Interface for parsing raw manifests into Manifest Tree structure.
 */
public interface ManifestParser {

    /**
     * Parse the content into a Manifest object
     *
     * @param manifestBuffer A ByteBuffer of the Manifest data
     * @param drmScheme An extracted DrmScheme from Dash Manifest data passed along for DRM related purpose, such as
     *                  construction of PlaybackScenario or CDM verification
     *                  The scheme should match what is used to request license, and the default scheme of playback
     *                  asset
     * @return the Manifest object
     * @throws ContentException, or sub classes are thrown when failed to parse Manifest
     */
    public Manifest parse(@Nonnull final ByteBuffer manifestBuffer, @Nonnull final DrmScheme drmScheme) throws ContentException;
}
