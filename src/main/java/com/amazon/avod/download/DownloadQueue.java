package com.amazon.avod.download;

import com.google.common.base.Optional;

import javax.annotation.Nonnull;

/**
 * The items the {@link DownloadExecutor} works through: deletions first, then downloads.
 */
public interface DownloadQueue<E extends Downloadable> {
    /**
     * @return the next item to download, absent when there is none to download now.
     */
    @Nonnull
    Optional<E> getNextDownload();

    /**
     * @return the next item whose content is to be deleted, absent when there is none.
     */
    @Nonnull
    Optional<E> getNextDeletion();
}
