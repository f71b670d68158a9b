/*
 * Deletes each download in a DOWNLOADED or ERROR state through the download manager, with no TTL
 * gating. Each successful deletion is reported as a downloads insights event tagged with the
 * sync-delete cause, the DELETE sync type and an optional reason.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.DownloadsInsightsEventReporter;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DownloadsInsightsCause;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Model for deleting an asset.
 */
public class DeleteDownloadSyncAction extends DownloadSyncAction {
    private static final String SYNC_TIME_KEY = DownloadSyncType.DELETE.getSyncActionTtlKey();

    /**
     * Optional reason passed into the insights event; when absent, the event carries no reason.
     */
    private final Optional<String> mDeleteReason;

    /**
     * Provide a reason for the deletion
     */
    DeleteDownloadSyncAction(final @Nonnull DownloadSyncReporter syncReporter,
                             final @Nonnull SharedPreferences sharedPreferences,
                             final @Nonnegative long syncTTL,
                             final @Nonnull Optional<String> deleteReason)  {
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncTTL);
        mDeleteReason = Preconditions.checkNotNull(deleteReason, "deleteReason");
    }

    @Override
    void performSyncAction(final @Nonnull UserDownload download) {
        final DownloadsInsightsCause causeDeleteDownloadSync = DownloadsInsightsCause.DELETE_DOWNLOAD_SYNC_ACTION;
        final DownloadSyncType syncType = DownloadSyncType.DELETE;
        // The manager comes from the Downloads singleton. An absent result means nothing was
        // deleted, and no event is sent.
        Optional<UserDownload> deletedDownload = Downloads.getInstance().getDownloadManager().delete(download, DeletionCause.SYNC_DELETE);
        if (deletedDownload.isPresent()) {
            // Both branches send the same cause and sync type; they differ only in whether the
            // reason is included.
            if (mDeleteReason.isPresent()) {
                DownloadsInsightsEventReporter.getInstance().reportDownloadTitleInfo(
                        Optional.of(causeDeleteDownloadSync.toReportableString()), download,
                        Optional.of(syncType.toReportableString()), mDeleteReason);
            } else {
                DownloadsInsightsEventReporter.getInstance().reportDownloadTitleInfo(
                        Optional.of(causeDeleteDownloadSync.toReportableString()), download,
                        Optional.of(syncType.toReportableString()), Optional.<String>absent());
            }
        }
    }

    /**
     * Always true, so the stored next-sync time under the DELETE key never holds this action back.
     */
    @Override
    public boolean shouldAttemptSync() {
        return true;
    }
}
