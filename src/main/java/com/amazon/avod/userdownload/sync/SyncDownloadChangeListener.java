/*
 * Requests an expedited downloads sync and reports an insights event whenever a download for one
 * of the listening users reaches DOWNLOADED. The callback filter only lets DOWNLOADED downloads
 * through. onDownloadStateChanged checks the state again and also requires auto downloads to be
 * enabled, logging an error and doing nothing when either check fails. The availability and
 * progress callbacks are no-ops.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;

import com.amazon.avod.identity.User;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.DownloadsInsightsEventReporter;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.autodownloads.AutoDownloadsConfig;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.DownloadsInsightsCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Downloading hook for sync on successful download.
 */
public class SyncDownloadChangeListener implements UserDownloadChangeListener {

    private static final String DOWNLOAD_STATE_CHANGED_REASON = "Download state changed";
    /**
     * The only state the callback filter accepts.
     */
    private static final ImmutableSet<UserDownloadState> SUPPORTED_DOWNLOAD_STATE_FOR_LISTENER = ImmutableSet.of(UserDownloadState.DOWNLOADED);

    private final Context mContext;
    /**
     * Users whose download changes this listener receives, returned unchanged by
     * getListeningUsers.
     */
    private final ImmutableSet<User> mListeningUsers;

    SyncDownloadChangeListener(@Nonnull final Context context,
                               @Nonnull final ImmutableSet<User> listeningUsers) {
        mContext = Preconditions.checkNotNull(context, "context");
        mListeningUsers = Preconditions.checkNotNull(listeningUsers, "listeningUsers");
    }

    @Override
    public void onDownloadStateChanged(@Nonnull UserDownload download) {
        final UserDownloadState newDownloadState = download.getState();
        // Auto downloads being enabled is checked before the state, so a disabled feature logs
        // that reason even for a DOWNLOADED download.
        if (!AutoDownloadsConfig.getInstance().isAutoDownloadsEnabled()) {
            DLog.errorf("Should not notify SyncDownloadChangeListener when Auto Downloads is not enabled");
            return;
        } else if (newDownloadState != UserDownloadState.DOWNLOADED) {
            DLog.errorf(String.format("Should not notify SyncDownloadChangeListener for the download state: %s", newDownloadState));
            return;
        }

        // Uses the DOWNLOADS_FORCE_SYNC trigger, and is launched before the insights report.
        RequestSyncServiceLauncher.launchExpeditedForTrigger(mContext, SyncTrigger.DOWNLOADS_FORCE_SYNC);
        // Only the cause string is supplied; the two trailing optional fields are left absent.
        DownloadsInsightsEventReporter.getInstance().reportDownloadTitleInfo(
                Optional.of(DownloadsInsightsCause.DOWNLOAD_STATE_CHANGED.toReportableString()), download, Optional.absent(),
                Optional.absent());

    }

    @Nonnull
    @Override
    public ImmutableSet<User> getListeningUsers() {
        return mListeningUsers;
    }

    @Nonnull
    @Override
    public Predicate<UserDownload> getFilterForCallback() {
        // Builds a new state filter on each call from the single-state set.
        return UserDownloadFilter.newMatchingStateFilter(SUPPORTED_DOWNLOAD_STATE_FOR_LISTENER);
    }

    /**
     * These callbacks are empty, since the listener reacts only to state changes.
     */
    @Override
    public void onDownloadAvailabilityChanged(@Nonnull UserDownload download) {};

    @Override
    public void onDownloadProgressChanged(@Nonnull UserDownload download) {};

    @Override
    public void onDownloadsAvailabilityChanged(@Nonnull ImmutableSet<UserDownload> downloads) {};
}
