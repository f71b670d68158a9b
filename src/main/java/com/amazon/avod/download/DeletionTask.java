/*
 * Deletes one item's stored content as a task run by DownloadExecutor. It signals the start,
 * counts the files and folders under the storage path, and reports 0%. It then asks ContentStore
 * to release the whole title, passing a progress callback that turns the count of deleted nodes
 * into a percentage. It finishes by reporting 100% and returning DELETED with no error, which the
 * executor passes to the listener. cancel does nothing, so a started deletion runs to the end.
 */
package com.amazon.avod.download;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Deletes the stored content of an item, reporting its progress as a percentage of the files and
 * folders under the item's storage path.
 */
class DeletionTask<E extends Downloadable> implements DownloadExecutorTask<E> {
    private final ContentStore mContentStore;
    private final E mItem;
    private final DownloadListenerInternal<E> mListener;

    DeletionTask(@Nonnull final ContentStore contentStore,
                 @Nonnull final E item,
                 @Nonnull final DownloadListenerInternal<E> listener) {
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mItem = Preconditions.checkNotNull(item, "item");
        mListener = Preconditions.checkNotNull(listener, "listener");
    }

    @Nonnull
    @Override
    public Result execute() {
        mListener.onJobStarted(mItem);
        final File storagePath = mItem.getStoragePath();
        // Math.max keeps the divisor at least 1 when the path is already gone and countNodes
        // returns 0, so the percentage never divides by zero.
        final int totalNodes = Math.max(1, countNodes(storagePath));
        mListener.updateDeletionProgress(mItem, 0);
        // The title without its audio track: the whole storage path (every track and the manifest).
        mContentStore.releaseContent(mItem.getSessionType(), storagePath,
                new PlayableContent(mItem.getSpecification().getTitleId(), mItem.getSpecification().isTrailer(), Optional.<String>absent()),
                Optional.<DiskUtils.DeletionProgressListener>of(new DiskUtils.DeletionProgressListener() {
                    @Override
                    public void onProgress(@Nonnegative final int numNodesDeleted) {
                        // With 40 counted nodes, 10 deleted gives 10 * 100 / 40 = 25. The min
                        // keeps the value at 100 if more nodes are deleted than were counted.
                        mListener.updateDeletionProgress(mItem, Math.min(100, numNodesDeleted * 100 / totalNodes));
                    }
                }));
        // Reported after releaseContent returns, so the item ends at 100% whatever the callback
        // last reported.
        mListener.updateDeletionProgress(mItem, 100);
        return new Result(DownloadableState.DELETED, Optional.<MediaErrorCode>absent());
    }

    @Override
    public void cancel() {
        // a deletion can't be cancelled
    }

    @Override
    public E getItem() {
        return mItem;
    }

    /**
     * Counts the file itself plus everything below it, so a folder holding two files counts 3.
     * listFiles returns null for a plain file or an unreadable folder, which then counts 1, and a
     * path that does not exist counts 0.
     */
    private static int countNodes(@Nonnull final File file) {
        int count = 1;
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                count += countNodes(child);
            }
        }
        return file.exists() ? count : 0;
    }
}
