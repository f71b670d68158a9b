/*
 * Checks the license state of each downloaded, errored or queued download and records the outcome
 * with the shared DownloadSyncReporter. The action runs only while the download manager can
 * refresh licenses. The first call to shouldAttemptSync in the process ignores the stored
 * next-sync time. After a check the download is read again, so the report and the follow-up
 * decision use the updated record. A download left without a valid license but able to be
 * refreshed has the license repair action's TTL reset through DownloadSyncManager.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.UserDownloadLicenseHelper;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Model for a very simple lookup of whether the asset has a valid (non-expired) license. If there is no valid license but
 * the license can be refreshed, the license repair sync action is scheduled to run. If the license is valid, nothing happens.
 */
public class CheckLicenseStateSyncAction extends DownloadSyncAction {
    /**
     * Preference key, taken from the CHECK_LICENSE_STATE sync type, under which the base class
     * stores the next sync time in milliseconds.
     */
    static final String SYNC_TIME_KEY = DownloadSyncType.CHECK_LICENSE_STATE.getSyncActionTtlKey();

    /**
     * Record we've performed sync action at first run.
     * Will be used to determine whether sync check TTL is ignored
     */
    private static final AtomicBoolean sFirstRun = new AtomicBoolean(true);

    private final UserDownloadManager mUserDownloadManager;
    /**
     * Only used to reach DownloadSyncManager when the license repair action has to be rescheduled.
     */
    private final Context mContext;


    /**
     * Uses the configured missing-license check frequency as the TTL that the base class adds to
     * the current time after each completed sync.
     */
    CheckLicenseStateSyncAction(final UserDownloadManager downloadManager,
                                final SharedPreferences sharedPreferences,
                                final DownloadSyncReporter syncReporter,
                                final Context context) {
        this(downloadManager, sharedPreferences, syncReporter,
                SyncServiceConfig.getInstance().getDownloadMissingLicenseCheckFrequency(),
                context);
    }

    /**
     * @param syncTTL the number of milliseconds until the next sync should happen
     */
    CheckLicenseStateSyncAction(final UserDownloadManager downloadManager,
                                final SharedPreferences sharedPreferences,
                                final DownloadSyncReporter syncReporter,
                                final long syncTTL,
                                final Context context) {
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncTTL);
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager, "userDownloadManager");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Yields DOWNLOADED, ERROR and QUEUED, and builds a new immutable copy on every call.
        return ImmutableSet.copyOf(Sets.union(TERMINAL_DOWNLOAD_STATES, /* queued as well */ Sets.newHashSet(UserDownloadState.QUEUED)));
    }

    @Override
    public boolean shouldAttemptSync() {
        // The license-refresh check runs first, so the first-run flag is not used up while
        // licenses cannot be refreshed. Once the flag is used, that call returns true without
        // reading the stored sync time, and every later call falls back to the TTL check.
        return mUserDownloadManager.canRefreshLicenses() && (sFirstRun.getAndSet(false) || super.shouldAttemptSync());
    }

    @Override
    public void performSyncAction(final UserDownload download) {
        try {
            // A false result means no check was made; that is recorded as a no-op below rather
            // than as a failure.
            final boolean didCheck = mUserDownloadManager.syncLicenseState(download, LicenseOperationCause.AUTOMATIC_LICENSE_SYNC_ACTION);
            if (didCheck) {
                // The record is looked up again because the sync may have changed it; an absent
                // result means the download was deleted in the meantime.
                final Optional<UserDownload> refreshedDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));
                if (refreshedDownload.orNull() == null) {
                    addFailureReport(download, "download was deleted", CharonSyncErrorType.SYNC_FAIL_SINCE_DOWNLOAD_DELETED);
                } else {
                    addSuccessReport(download, String.format("error=%s, record=%s", refreshedDownload.get().getErrorCode().orNull(),
                            refreshedDownload.get().getDrmRecord().orNull()));
                    // Both conditions must hold. An expired license whose refresh prerequisites
                    // are met reschedules repair; a valid license, or one that cannot be
                    // refreshed, leaves repair alone.
                    if (!UserDownloadLicenseHelper.hasValidLicense(refreshedDownload.get()) &&
                            UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(refreshedDownload.get())) {
                        DownloadSyncManager.resetSyncActionTTL(mContext, DownloadSyncType.LICENSE_REPAIR);
                    }
                }
            } else {
                addNoOpReport(download, Optional.<String>absent(), Optional.<MetricParameter>absent());
            }
        } catch (final LicenseQueryException ex) {
            // The exception's error code appears in the message and is also the metric parameter
            // of the failure.
            addFailureReport(download, String.format("%s - %s", ex.getErrorCode(), ex.getMessage()), ex.getErrorCode());
        }
    }
}
