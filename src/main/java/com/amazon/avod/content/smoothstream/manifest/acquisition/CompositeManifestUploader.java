/*
 * Sends one list of payloads to several uploaders, in the order they were given.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Uploads to each of its uploaders in turn.
 */
public class CompositeManifestUploader implements ManifestUploader {
    private final ImmutableList<ManifestUploader> mUploaders;

    public CompositeManifestUploader(@Nonnull final List<ManifestUploader> uploaders) {
        // Copied at construction, so later changes to the caller's list have no effect; Guava's
        // copyOf rejects null elements.
        mUploaders = ImmutableList.copyOf(Preconditions.checkNotNull(uploaders, "uploaders"));
    }

    @Override
    public void upload(@Nonnull final List<PostManifestPayload> payloads) {
        // An exception from one uploader ends the loop, and the uploaders after it get nothing.
        for (final ManifestUploader uploader : mUploaders) {
            uploader.upload(payloads);
        }
    }
}
