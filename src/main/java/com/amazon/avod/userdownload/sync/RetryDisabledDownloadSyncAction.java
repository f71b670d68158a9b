/*
 * Retries downloads through the download manager, as one download sync action. When the retry
 * returns a download, it clears any ALERT message and reports success against the returned
 * download. When nothing comes back, it reports a failure. Runs are gated first by the base class
 * timing check under the RETRY key, then by a data connection and the ability to refresh licenses.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Retries downloads as a sync action.
 */
public class RetryDisabledDownloadSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.RETRY.getSyncActionTtlKey();

    /**
     * Not final, but assigned only in the constructor.
     */
    private UserDownloadManager mUserDownloadManager;
    private NetworkConnectionManager mNetworkConnectionManager;

    RetryDisabledDownloadSyncAction(@Nonnull final SharedPreferences downloadSyncPrefs,
            @Nonnull final DownloadSyncReporter syncReporter,
            @Nonnegative final long licenseRepairCheckFrequency) {

        // Fills the manager and connection dependencies from their singletons.
        this(UserDownloadManager.getInstance(),
             downloadSyncPrefs,
             syncReporter,
             NetworkConnectionManager.getInstance(),
             licenseRepairCheckFrequency);
    }

    RetryDisabledDownloadSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final SharedPreferences downloadSyncPrefs,
            @Nonnull final DownloadSyncReporter syncReporter,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnegative final long licenseRepairCheckFrequency) {

        // The value named licenseRepairCheckFrequency becomes this retry action's own check
        // frequency in the base class.
        super(SYNC_TIME_KEY,
                syncReporter,
                downloadSyncPrefs,
                licenseRepairCheckFrequency);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * The base timing check runs first, so while it returns false the connection and license
     * checks are skipped.
     */
    @Override
    public boolean shouldAttemptSync() {
        // don't retry if there is no data connection or the user download manager cannot refresh licenses
        return super.shouldAttemptSync() && mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses();
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        // An absent Optional means the retry produced no download and is reported as a failure.
        final Optional<UserDownload> optionalDownload = mUserDownloadManager
                .retry(download, RetryCause.CHARON_SYNC_RETRY_NO_SERVER_ENTITLEMENTS);
        if (optionalDownload.isPresent()) {
            // The retry succeeded, so clear any ALERT message on the download.
            if (!download.getDownloadDisplayMessages().isEmpty()) {
                mUserDownloadManager.deleteDisplayMessage(download, DownloadDisplayMessage.MessageLocation.ALERT);
            }
            // The report uses the download returned by retry, not the one passed in.
            addSuccessReport(optionalDownload.get(), "retry download successfully");
        } else {
            addFailureReport(download, "retry download failed");
        }
    }
}
