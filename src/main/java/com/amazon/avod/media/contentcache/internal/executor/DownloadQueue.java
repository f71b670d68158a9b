package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of items to download.
 */
public interface DownloadQueue {
    /**
     * Gets the next {@link Downloadable} to download, or null if there is no next item.
     */
    @Nullable
    public Downloadable getNextItem();

    /**
     * Updates the state of a {@link Downloadable}.
     */
    public void updateItem(@Nonnull final Downloadable item,
                           final Downloadable.DownloadableState newState,
                           @Nullable final ContentSession sessionDataToPersist,
                           @Nonnull final Optional<String> offlineKeyId);
}
