/*
 * Adds manifest operations to a ContentStore: checking, loading and storing a manifest, each
 * addressed by session type, an optional storage folder, the title and an encode id. The same four
 * values must be passed to find a manifest that was stored.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A content store that keeps manifests, keyed by session type, storage location, title and the
 * manifest's encode id (path).
 */
public interface ManifestContentStore extends ContentStore {
    /**
     * Callers can check this before loadManifest; unlike that method, the check declares no
     * exception.
     */
    boolean isManifestAvailable(ContentSessionType sessionType, @Nullable File storagePath, PlayableContent content, String encodeId);

    @Nonnull
    ByteBuffer loadManifest(@Nonnull ContentSessionType sessionType, @Nullable File storagePath, @Nonnull PlayableContent content,
            @Nonnull String encodeId) throws ContentException;

    /**
     * length is the byte count expected from inputStream; a failed store is reported as a
     * ContentException.
     */
    void storeManifest(@Nonnull ContentSessionType sessionType, @Nullable File storagePath, @Nonnull PlayableContent content,
            @Nonnull String encodeId, @Nonnull InputStream inputStream, int length) throws ContentException;
}
