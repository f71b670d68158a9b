package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Sync action responsible for refreshing {@link UserDownload} licenses.
 */
public class RefreshLicenseSyncAction extends DownloadSyncAction {

    // In the case that we are not able to get the refresh start time of a download, use this NO-OP value.
    private static int INVALID_LAST_REFRESH_TIME = -1;

    /**
     * This is the same key that resetSyncActionTTL writes for LICENSE_REFRESH, so a forced sync
     * resets this action's TTL as well.
     */
    @VisibleForTesting
    static final String SYNC_TIME_KEY = DownloadSyncType.LICENSE_REFRESH.getSyncActionTtlKey();

    private UserDownloadManager mUserDownloadManager;
    private NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Constructs a new {@link RefreshLicenseSyncAction}.
     *
     * @param userDownloadManager Download manager.
     * @param preferences {@link SharedPreferences} to retrieve various property values from.
     * @param networkConnectionManager {@link NetworkConnectionManager} to fetch network status from.
     * @param reporter Reporter for PMET metrics.
     */
    /* package */ RefreshLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final SharedPreferences preferences, @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DownloadSyncReporter reporter) {
        // Without an explicit ttl, the service config's refresh frequency is used.
        this(userDownloadManager, preferences, networkConnectionManager, reporter,
                SyncServiceConfig.getInstance().getDownloadRefreshLicenseSyncFrequency());
    }

    /**
     * Constructs a new {@link RefreshLicenseSyncAction}.
     *
     * @param userDownloadManager Download manager.
     * @param preferences {@link SharedPreferences} to retrieve various property values from.
     * @param networkConnectionManager {@link NetworkConnectionManager} to fetch network status from.
     * @param reporter Reporter for PMET metrics.
     * @param ttl The TTL for the sync action. This is the amount of time that needs to expire before this sync action is allowed to execute
     *        again.
     */
    @VisibleForTesting
    /* package */ RefreshLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final SharedPreferences preferences, @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final DownloadSyncReporter reporter, @Nonnegative final long ttl) {
        super(SYNC_TIME_KEY, reporter, preferences, ttl);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager);
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "NetworkConnectionManager");
    }

    @Override
    public boolean shouldAttemptSync() {
        // All three must hold: the base TTL check, a data connection, and the manager allowing
        // license refreshes.
        return super.shouldAttemptSync()
                && mNetworkConnectionManager.hasDataConnection()
                && mUserDownloadManager.canRefreshLicenses();
    }

    @Override
    /* package */ void performSyncAction(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "Download");

        try {
            // The prior refresh time must be captured before refreshing, because the refresh
            // updates the DRM record's last refresh time.
            final long priorLastRefreshTime;
            if (download.getDrmRecord().isPresent()) {
                priorLastRefreshTime = download.getDrmRecord().get().getLastLicenseRefreshSecs();
            } else {
                // Without a DRM record, the sentinel value stops any duration from being reported
                // after a successful refresh.
                priorLastRefreshTime = INVALID_LAST_REFRESH_TIME;
            }

            // A false result records neither success nor failure here, and no display message is
            // removed.
            final boolean refreshed = mUserDownloadManager.refreshLicenseIfAllowed(download,
                    LicenseOperationCause.AUTOMATIC_SYNC_REFRESH_EXPIRABLE_LICENSE);
            if (refreshed) {
                if (priorLastRefreshTime != INVALID_LAST_REFRESH_TIME) {
                    // Look up the download again to read the license refresh time after the refresh.
                    final Optional<UserDownload> updatedDownload =
                            mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));

                    // The duration is read from a fresh lookup. If the download is gone, only the
                    // duration is skipped, and success is still recorded below.
                    if (updatedDownload.isPresent()) {
                        final DrmRecord drmRecord = updatedDownload.get().getDrmRecord().get();
                        // Example: a prior time of 1000 and a new time of 4600 give 3600 seconds,
                        // logged as 60 minutes. toMinutes truncates, so 119 seconds logs as 1
                        // minute.
                        final long durationSecondsPriorToRefresh = drmRecord.getLastLicenseRefreshSecs() - priorLastRefreshTime;
                        final long durationMinutesPriorToRefresh = TimeUnit.SECONDS.toMinutes(durationSecondsPriorToRefresh);
                        DLog.logf("DWNLD duration-since-last-successful-refresh in minutes: %d",  durationMinutesPriorToRefresh);

                        reportDurationSinceLastSuccessfulSyncSecs(drmRecord.getDrmScheme(), durationSecondsPriorToRefresh);
                    }
                }

                // Display messages are cleared only after a successful refresh, and only those at
                // the ALERT location.
                if (!download.getDownloadDisplayMessages().isEmpty()) {
                    mUserDownloadManager.deleteDisplayMessage(download, DownloadDisplayMessage.MessageLocation.ALERT);
                }

                addSuccessReport(download, "license refreshed");
            }
        } catch (LicenseQueryException e) {
            // Log and report the failure.
            DLog.warnf("License refresh failed for %s with error %s", download, e.getErrorCode());
            // The error code's string is used both as the failure note and as the reported metric
            // code.
            addFailureReport(download, e.getErrorCode().toString(), e.getErrorCode());
        }
    }
}
