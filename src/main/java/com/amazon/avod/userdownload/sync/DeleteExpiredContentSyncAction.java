/*
 * Deletes free ready-now downloads owned by the signed-in account once their stored DRM rights
 * have expired, across every active and terminal download state. Each download must pass a chain
 * of guards before expiry is tested: a user is present, the owner matches, it is a ready-now
 * download, and its rights exist and are expirable. Expired rights lead to a delete and a success
 * or failure report. Unexpired rights pull the next sync time toward the expiry moment, so the
 * action can run again when the earliest license runs out.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Deletes expired content belonging to the current signed-in account holder.
 */
public class DeleteExpiredContentSyncAction extends DownloadSyncAction {

    static final String SYNC_TIME_KEY = DownloadSyncType.DELETE_EXPIRED_CONTENT.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    /**
     * Absent when no one is signed in, in which case every download is skipped.
     */
    private final Optional<User> mCurrentUser;

    /**
     * Uses the configured delete-expired-content frequency as the TTL.
     */
    DeleteExpiredContentSyncAction(final @Nonnull UserDownloadManager downloadManager,
                                   final @Nonnull SharedPreferences sharedPreferences,
                                   final @Nonnull DownloadSyncReporter syncReporter,
                                   final @Nonnull Optional<User> currentUser) {
        this(downloadManager, sharedPreferences, syncReporter, currentUser,
                SyncServiceConfig.getInstance().getDownloadDeleteExpiredContentSyncFrequency());
    }

    DeleteExpiredContentSyncAction(final @Nonnull UserDownloadManager downloadManager,
                                   final @Nonnull SharedPreferences sharedPreferences,
                                   final @Nonnull DownloadSyncReporter syncReporter,
                                   final @Nonnull Optional<User> currentUser,
                                   final @Nonnegative long syncTTL) {
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncTTL);
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager, "userDownloadManager");
        mCurrentUser = Preconditions.checkNotNull(currentUser, "user");
    }

    @Override
    void performSyncAction(final @Nonnull UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        if (!mCurrentUser.isPresent()) {
            /*
             * The user could have logged out when the sync is executing. Don't synchronize
             * signed-out user's content.
             */
            return;
        } else if (!download.getOwnerId().equals(mCurrentUser.get().getAccountId())) {
            // Shouldn't delete other user's content
            return;
        } else if (!mUserDownloadManager.isFreeReadyNowDownload(download)) {
            DLog.devf("Skipping %s: we shouldn't auto-delete user downloads", download);
            return;
        }

        // Null stands for absent rights, so one check covers both absent and missing rights.
        final DrmStoredRights drmStoredRights = download.getDrmStoredRights().orNull();

        if (drmStoredRights == null || drmStoredRights.isMissing()) {
            DLog.devf("Skipping %s: drmStoredRights absent or missing", download);
            return;
        }
        if (!drmStoredRights.isExpirable()) {
            DLog.devf("Skipping %s: drmStoredRights not expirable", download);
            return;
        }

        if (drmStoredRights.isExpired()) {
            final Optional<UserDownload> deletedDownload =
                    mUserDownloadManager.delete(download, DeletionCause.AUTOMATIC_SYNC_LICENSE_EXPIRY_READY_NOW_FVOD);

            if (deletedDownload.isPresent()) {
                addSuccessReport(download, "license expired - deleted");
            } else {
                addFailureReport(download, "license expired - unknown", CharonSyncErrorType.SYNC_FAIL_TO_DELETE_EXPIRED);
            }
        } else {
            DLog.devf("Skipping %s: not expired yet", download);
            // Expiry is stored in seconds and converted to milliseconds, e.g. 1,000 s becomes
            // 1,000,000 ms. The base class writes the new time only if it is earlier than a
            // still-pending stored time, so across many downloads the soonest expiry wins. The
            // later onSyncCompleted keeps that time unless now plus the TTL is sooner.
            setSyncByTime(TimeUnit.SECONDS.toMillis(drmStoredRights.getExpiryTimeInSeconds()));
        }
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Covers queued, downloading, paused and waiting downloads as well as downloaded and
        // errored ones.
        return COMPLETE_APPLICABLE_DOWNLOAD_STATES;
    }
}
