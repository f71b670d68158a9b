package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.google.common.base.Optional;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Makes the download sync actions whose work lies outside the download framework (title metadata,
 * images, queueing a title); the app that starts download sync supplies it to
 * {@link DownloadSyncManager#initialize}.
 */
public interface ExternalSyncActionFactory {
    /**
     * @return the action that refreshes the stored metadata of downloaded titles.
     */
    @Nonnull
    DownloadSyncAction newRefreshMetadataSyncAction(@Nonnull SharedPreferences sharedPreferences,
                                                    @Nonnull Optional<User> currentUser,
                                                    @Nonnull DownloadSyncReporter reporter);

    /**
     * @return the action that downloads the images of downloaded titles.
     */
    @Nonnull
    DownloadSyncAction newDownloadImagesSyncAction(@Nonnull SharedPreferences sharedPreferences,
                                                   @Nonnull DownloadSyncReporter reporter);

    /**
     * @return the action that queues a download of the title, as the sync service asked.
     */
    @Nonnull
    DownloadSyncAction newQueueDownloadSyncAction(@Nonnull SharedPreferences sharedPreferences,
                                                  @Nonnull DownloadSyncReporter reporter,
                                                  @Nonnull Optional<User> user,
                                                  @Nonnull String titleId,
                                                  @Nonnull QueueCause queueCause,
                                                  @Nonnegative long minimumSyncActionTtlMillis);
}
