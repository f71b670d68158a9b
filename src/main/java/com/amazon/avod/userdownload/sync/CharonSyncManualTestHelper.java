/*
 * Runs single download sync actions on demand against a stored download, for debug use. Each
 * method builds a DownloadSyncReporter tagged with its sync type and looks the download up again
 * in the UserDownloadManager singleton using a matches filter. It then builds the action with the
 * default shared preferences and a 240-minute value given in milliseconds (14,400,000), runs it,
 * and clears the reporter's report. The refresh-license method does one lookup and runs repair
 * before refresh.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class CharonSyncManualTestHelper {
    private final SharedPreferences mSharedPreferences;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final UserDownloadManager mUserDownloadManager;

    public CharonSyncManualTestHelper(@Nonnull Context context) {
        mUserDownloadManager = UserDownloadManager.getInstance();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mNetworkConnectionManager = NetworkConnectionManager.getInstance();
    }

    public void performRetryDisabledDownloadSyncActionDebugUseOnly(
            @Nonnull UserDownload download) {
        DownloadSyncReporter syncReporter =
                new DownloadSyncReporter(DownloadSyncType.RETRY, mUserDownloadManager.getEventReporter());
        // Acts on the manager's stored copy that matches the given download rather than on the
        // passed object. If no stored copy matches, the method returns before building the action.
        Optional<UserDownload> userDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));

        if (!userDownload.isPresent()) {
            return;
        }

        final RetryDisabledDownloadSyncAction action = new RetryDisabledDownloadSyncAction(
                mSharedPreferences, syncReporter, TimeUnit.MINUTES.toMillis(240));

        action.performSyncAction(userDownload.get());
        // Clears the report that performSyncAction built up on this reporter once the action has
        // run.
        syncReporter.clearReportForDebugUseOnly();
    }

    public void performDisableDownloadSyncActionDebugUseOnly(
            @Nonnull UserDownload download) {
        DownloadSyncReporter syncReporter =
                new DownloadSyncReporter(DownloadSyncType.DISABLE, mUserDownloadManager.getEventReporter());
        final DisableDownloadSyncAction action = new DisableDownloadSyncAction(
                DownloadErrorCode.NO_SERVER_ENTITLEMENTS, syncReporter, mSharedPreferences, TimeUnit.MINUTES.toMillis(240));

        // This path has no presence check, so a download with no stored match reaches Guava's
        // Optional.get, which throws IllegalStateException.
        action.performSyncAction(mUserDownloadManager.getDownload(UserDownloadFilter.matches(download)).get());
        syncReporter.clearReportForDebugUseOnly();
    }

    public void performDownloadDisplayMessageSyncActionDebugUseOnly(
            @Nonnull UserDownload download,
            @Nonnull ImmutableList<SyncEntryAction> syncEntryActions) {
        DownloadSyncReporter syncReporter =
                new DownloadSyncReporter(DownloadSyncType.DISPLAY_MESSAGE, mUserDownloadManager.getEventReporter());

        // Builds one action per entry, and each one looks the download up again. All of them share
        // a single reporter, which is cleared once after the loop. An empty list runs no action
        // but still clears the report.
        for (final SyncEntryAction syncEntryAction: syncEntryActions) {
            final DownloadDisplayMessageSyncAction action = new DownloadDisplayMessageSyncAction(
                    mUserDownloadManager, syncEntryAction, syncReporter, mSharedPreferences, TimeUnit.MINUTES.toMillis(240));

            action.performSyncAction(mUserDownloadManager.getDownload(UserDownloadFilter.matches(download)).get());
        }
        syncReporter.clearReportForDebugUseOnly();
    }

    public void performRefreshLicenseSyncActionDebugUseOnly(
            @Nonnull UserDownload download) {
        // Repair and refresh each get their own reporter, typed LICENSE_REPAIR and
        // LICENSE_REFRESH, so each action reports under its own type.
        DownloadSyncReporter repairSyncReporter =
                new DownloadSyncReporter(DownloadSyncType.LICENSE_REPAIR, mUserDownloadManager.getEventReporter());
        DownloadSyncReporter refreshSyncReporter =
                new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH, mUserDownloadManager.getEventReporter());
        Optional<UserDownload> userDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));

        if (!userDownload.isPresent()) {
            return;
        }

        final RepairLicenseSyncAction repairAction = new RepairLicenseSyncAction(
                mUserDownloadManager, mSharedPreferences, mNetworkConnectionManager, repairSyncReporter, TimeUnit.MINUTES.toMillis(240));
        final RefreshLicenseSyncAction refreshAction = new RefreshLicenseSyncAction(
                mUserDownloadManager, mSharedPreferences, mNetworkConnectionManager, refreshSyncReporter, TimeUnit.MINUTES.toMillis(240));

        // Both actions receive the same fetched download, repair first and refresh second. The two
        // reports are cleared only after both actions have run.
        repairAction.performSyncAction(userDownload.get());
        refreshAction.performSyncAction(userDownload.get());
        repairSyncReporter.clearReportForDebugUseOnly();
        refreshSyncReporter.clearReportForDebugUseOnly();
    }
}
