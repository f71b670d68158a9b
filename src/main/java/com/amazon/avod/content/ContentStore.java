package com.amazon.avod.content;

import com.amazon.avod.fileio.DiskUtils;
import com.google.common.base.Optional;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Storage of downloaded content (manifests, fragments, stat files) by session type, title and
 * storage location, as far as whole titles are concerned: releasing one title or all of them.
 */
public interface ContentStore {
    /**
     * Deletes everything stored for the session type under the storage location.
     */
    void deleteAllContent(@Nonnull ContentSessionType sessionType, @Nullable File storagePath);

    /**
     * Releases (deletes) what is stored for the title.
     */
    void releaseContent(@Nonnull ContentSessionType sessionType, @Nullable File storagePath, @Nonnull PlayableContent content);

    /**
     * As {@link #releaseContent(ContentSessionType, File, PlayableContent)}, reporting deletion
     * progress to the listener if one is given.
     */
    void releaseContent(@Nonnull ContentSessionType sessionType, @Nullable File storagePath, @Nonnull PlayableContent content,
            @Nonnull Optional<DiskUtils.DeletionProgressListener> listener);
}
