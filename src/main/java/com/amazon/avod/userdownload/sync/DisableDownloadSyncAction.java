/*
 * Releases a download's DRM rights and disables it with a fixed media error code. It applies to
 * DOWNLOADED and ERROR downloads that carry no error code yet. It runs only when the stored TTL
 * has passed, a data connection exists and the manager can refresh licenses. Each handled download
 * then yields either a success report on the updated record or a failure report.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This class is used to release a downloads DRM ticket then to disable the download.
 */
public class DisableDownloadSyncAction extends DownloadSyncAction {

    static final String SYNC_TIME_KEY = DownloadSyncType.DISABLE.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    /**
     * Error code passed to every disable this action performs, and named in the success message.
     */
    private final MediaErrorCode mMediaErrorCode;
    private final NetworkConnectionManager mNetworkConnectionManager;

    DisableDownloadSyncAction(final @Nonnull MediaErrorCode mediaErrorCode,
                              final @Nonnull DownloadSyncReporter syncReporter,
                              final @Nonnull SharedPreferences sharedPreferences,
                              final @Nonnegative long syncTTL) {
        // Uses the singleton download and network managers.
        this(UserDownloadManager.getInstance(), NetworkConnectionManager.getInstance(),
             mediaErrorCode, syncReporter, sharedPreferences, syncTTL);
    }

    DisableDownloadSyncAction(final @Nonnull UserDownloadManager userDownloadManager,
            final NetworkConnectionManager networkConnectionManager,
            final @Nonnull MediaErrorCode mediaErrorCode,
            final @Nonnull DownloadSyncReporter syncReporter,
            final @Nonnull SharedPreferences sharedPreferences,
            final @Nonnegative long syncTTL) {
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncTTL);
        mMediaErrorCode = Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");

    }

    /**
     * The TTL check comes first, so the connection and license checks run only once the sync time
     * has passed.
     */
    @Override
    public boolean shouldAttemptSync() {
        /*
         * Releasing the download rights needs a data connection and the ability to refresh licenses.
         */
        return super.shouldAttemptSync() && mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses();
    }

    @Override
    void performSyncAction(final @Nonnull UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        final Optional<MediaErrorCode> downloadError = download.getErrorCode();
        // A download that already has an error code is left alone and gets no report.
        if (downloadError.isPresent()) {
            return;
        }

        // An absent result is treated as a failed disable.
        final Optional<UserDownload> userDownload = mUserDownloadManager.releaseRightsAndDisableDownload(download, mMediaErrorCode);

        if (userDownload.isPresent()) {
            // The report uses the returned record rather than the input download.
            addSuccessReport(userDownload.get(), String.format("Charon sync disable successfully because of %s", mMediaErrorCode));

        } else {
            addFailureReport(download, "Charon sync disable failed");
        }
    }
}
