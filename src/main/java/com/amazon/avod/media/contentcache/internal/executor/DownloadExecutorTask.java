/*
 * Defines one unit of work for the executor. execute blocks until the task produces a Result, and
 * cancel may be called from another thread to end it early. A Result carries the item's new state,
 * session data to persist or null, and the offline key id. Result fields are final, so a changed
 * key id means a new Result.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A concrete task that will be run on the {@link DownloadExecutor}.
 */
interface DownloadExecutorTask {
    /**
     * Performs the work of this task.
     */
    Result execute();

    /**
     * Cancel the task.
     */
    void cancel();

    /**
     * The result of running the task.
     */
    class Result {
        private final Downloadable.DownloadableState mNewState;
        private final ContentSession mSessionData;
        private final Optional<String> mOfflineKeyId;

        public Result(@Nonnull final Downloadable.DownloadableState newState,
                      @Nullable final ContentSession sessionDataToPersist,
                      @Nonnull final Optional<String> offlineKeyId) {
            mNewState = Preconditions.checkNotNull(newState, "newState");
            mSessionData = sessionDataToPersist;
            mOfflineKeyId = Preconditions.checkNotNull(offlineKeyId, "offlineKeyId");
        }

        @Nonnull
        public Downloadable.DownloadableState getNewState() {
            return mNewState;
        }

        @Nullable
        public ContentSession getSessionData() {
            return mSessionData;
        }

        @Nonnull
        public Optional<String> getOfflineKeyId() {
            return mOfflineKeyId;
        }

        /**
         * Keeps the state and session data and swaps only the key id. DownloadTask uses it to
         * attach the key id obtained during licensing to its final result.
         */
        public Result updateOfflineKeyId(@Nonnull final Optional<String> offlineKeyId) {
            Preconditions.checkNotNull(offlineKeyId, "offlineKeyId");
            return new Result(getNewState(), getSessionData(), offlineKeyId);
        }
    }
}
