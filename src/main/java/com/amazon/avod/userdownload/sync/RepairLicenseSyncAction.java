/*
 * Repairs downloads whose license is missing, as one download sync action. For each download it
 * asks the download manager to re-acquire a missing license and records a success, no-op or
 * failure report. The base DownloadSyncAction gates runs by a stored sync time under SYNC_TIME_KEY
 * and a check frequency. shouldAttemptSync adds a data connection check, a license refresh
 * capability check and a process-wide first-run flag that skips the timing check once. Downloads
 * in any terminal state or QUEUED are processed.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Attempts to repair any download which has a missing license.
 */
public class RepairLicenseSyncAction extends DownloadSyncAction {
    /**
     * Static, so it is shared by every instance in the process. It is cleared by the first
     * shouldAttemptSync call that gets past the connection and capability checks.
     */
    private static final AtomicBoolean sFirstRun = new AtomicBoolean(true);

    private final UserDownloadManager mUserDownloadManager;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Key for the LICENSE_REPAIR sync type, handed to the base class to track when this action
     * last ran.
     */
    static final String SYNC_TIME_KEY = DownloadSyncType.LICENSE_REPAIR.getSyncActionTtlKey();

    RepairLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final SharedPreferences downloadSyncPrefs,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DownloadSyncReporter syncReporter) {
        // Reads the check frequency from the SyncServiceConfig singleton; the other constructor
        // takes it directly.
        this(userDownloadManager,
             downloadSyncPrefs,
             networkConnectionManager,
             syncReporter,
             SyncServiceConfig.getInstance()
                              .getDownloadMissingLicenseCheckFrequency());
    }

    RepairLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final SharedPreferences downloadSyncPrefs,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DownloadSyncReporter syncReporter,
            @Nonnegative final long licenseRepairCheckFrequency) {

        super(SYNC_TIME_KEY,
              syncReporter,
              downloadSyncPrefs,
              licenseRepairCheckFrequency);

        mUserDownloadManager =
                Preconditions.checkNotNull(userDownloadManager, "UserDownloadManager");

        mNetworkConnectionManager =
                Preconditions.checkNotNull(networkConnectionManager, "NetworkConnectionManager");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Terminal states plus QUEUED, so queued downloads with a missing license are also
        // repaired.
        return ImmutableSet.<UserDownloadState>builder().addAll(TERMINAL_DOWNLOAD_STATES)
                .add(UserDownloadState.QUEUED).build();
    }

    @Override
    public boolean shouldAttemptSync() {
        // Because && short-circuits, sFirstRun is only consumed when there is a data connection
        // and licenses can be refreshed. A first call while offline leaves the flag set for a
        // later call. When the flag is still set, super.shouldAttemptSync is not evaluated, so the
        // first eligible run ignores the stored sync time.
        return mNetworkConnectionManager.hasDataConnection() &&
                    mUserDownloadManager.canRefreshLicenses() &&
                    (sFirstRun.getAndSet(false) || super.shouldAttemptSync());
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload download) {
        try {
            // A true result means a license was obtained and counts as a success. A false result
            // means nothing was done and is reported as a no-op. A LicenseQueryException counts as
            // a failure.
            if (mUserDownloadManager.refreshLicenseIfMissing(download, LicenseOperationCause.AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE)) {
                // The license is in place again, so clear any ALERT message on the download.
                if (!download.getDownloadDisplayMessages().isEmpty()) {
                    // Only the ALERT location is cleared, and only when the download has any
                    // display messages.
                    mUserDownloadManager.deleteDisplayMessage(download, DownloadDisplayMessage.MessageLocation.ALERT);
                }

                // Track successful attempt
                addSuccessReport(download, "license repaired");
            } else {
                // Track no-op in the report
                addNoOpReport(download, Optional.absent(), Optional.absent());
            }
        } catch (LicenseQueryException e) {
            DLog.warnf("License refresh failed for %s with error %s", download, e.getErrorCode());
            // The error code's string form is the failure message, and the code itself is passed
            // alongside it.
            addFailureReport(download, e.getErrorCode().toString(), e.getErrorCode());
        }
    }
}
