/*
 * Copies the display messages held by a sync entry action onto downloads in any active or terminal
 * state, once the stored TTL has passed. An empty message list ends the call with no report.
 * Otherwise the update yields either a success report on the updated record or a failure report on
 * the input download.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class DownloadDisplayMessageSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.DISPLAY_MESSAGE.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    /**
     * Source of the messages; it is read twice, once for the empty check and again for the update.
     */
    private final SyncEntryAction mSyncEntryAction;


    /**
     * The TTL is supplied by the caller; no configured default is applied here.
     */
    DownloadDisplayMessageSyncAction(final @Nonnull UserDownloadManager userDownloadManager,
                                      final @Nonnull SyncEntryAction syncEntryAction,
                                      final @Nonnull DownloadSyncReporter syncReporter,
                                      final @Nonnull SharedPreferences sharedPreferences,
                                      final @Nonnegative long syncTTL) {
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncTTL);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mSyncEntryAction = Preconditions.checkNotNull(syncEntryAction, "syncEntryAction");
    }

    @Override
    public void performSyncAction(final @Nonnull UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        if (mSyncEntryAction.getDownloadDisplayMessages().isEmpty()) {
            return;
        }

        final Optional<UserDownload> userDownload = mUserDownloadManager.updateDownloadDisplayMessages(download, mSyncEntryAction.getDownloadDisplayMessages());

        if (userDownload.isPresent()) {
            addSuccessReport(userDownload.get(), "DownloadDisplayMessage updated");
        } else {
            addFailureReport(download, "Updating DownloadDisplayMessage failed");
        }
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Queued, downloading, paused and waiting states plus DOWNLOADED and ERROR.
        return COMPLETE_APPLICABLE_DOWNLOAD_STATES;
    }
}
