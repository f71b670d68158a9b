package com.amazon.avod.content.smoothstream.manifest.acquisition;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Somewhere captured manifests are uploaded to.
 */
public interface ManifestUploader {
    void upload(@Nonnull List<PostManifestPayload> payloads);
}
