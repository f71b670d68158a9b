/*
 * Turns a deletion request into a task result. For any session type other than LIVE_CACHE it asks
 * the content store to release the item's content. In every case it reports DELETED with no
 * session data and the item's offline key id, if one is set.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;

class DeletionTask implements DownloadExecutorTask {
    private final ContentStore mContentStore;
    private final Downloadable mItem;

    public DeletionTask(final ContentStore contentStore, final Downloadable item) {
        this.mContentStore = contentStore;
        this.mItem = item;
    }

    @Override
    public Result execute() {
        if (this.mItem.getSessionType() != ContentSessionType.LIVE_CACHE) {
            mContentStore.releaseContent(this.mItem.getSessionType(), null,
                    PlayableContent.newPlayableContent(this.mItem.getSpecification()));
        }

        return new Result(Downloadable.DownloadableState.DELETED, null, Optional.fromNullable(this.mItem.getOfflineKeyId()));
    }

    /**
     * Deletion finishes inside execute, so there is nothing to stop.
     */
    @Override
    public void cancel() {
        // task can't be cancelled
    }
}
