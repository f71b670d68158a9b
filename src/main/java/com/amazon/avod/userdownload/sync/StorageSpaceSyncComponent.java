/*
 * Re-queues downloads that failed for lack of disk space, once enough space is free. When the
 * auto-retry config is enabled, it divides the free bytes at the preferred download path by a
 * per-download threshold to cap how many retries run. It then loads downloads whose error code is
 * one of the disk-full codes and retries up to that cap. Each retried download is first marked as
 * an auto-retry. All collaborators come from singletons fetched when the object is built.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.DownloadDiskFullAutoRetryConfig;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class StorageSpaceSyncComponent extends SyncComponent {
    /**
     * Runs on global, all, periodic and startup syncs.
     */
    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(
            SyncTrigger.GLOBAL_SYNC, SyncTrigger.ALL, SyncTrigger.PERIODIC_SYNC, SyncTrigger.STARTUP);

    private final StorageHelper mStorageHelper = StorageHelper.getInstance();

    private final DownloadLocationConfig mLocationConfig;
    private final UserDownloadManager mUserDownloadManager;
    private final DownloadDiskFullAutoRetryConfig mAutoRetryConfig;

    public StorageSpaceSyncComponent() {
        super("StorageSpaceSyncComponent",
              SyncPolicy.ALWAYS,
              SyncPriority.NORMAL,
              TRIGGERS);

        final Downloads downloads = Downloads.getInstance();
        mLocationConfig = downloads.getLocationConfig();
        mUserDownloadManager = downloads.getDownloadManager();
        mAutoRetryConfig = DownloadDiskFullAutoRetryConfig.getInstance();
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger trigger) {
        Preconditions.checkNotNull(trigger, "trigger");

        // With auto-retry disabled, the sync does nothing, not even free-space measurement.
        if (!mAutoRetryConfig.isEnabled()) {
            return;
        }

        DLog.logf("StorageSpaceSyncComponent: trying to auto-retry DISK_FULL downloads");

        long downloadRetryThresholdBytes = mAutoRetryConfig.getDiskFullRetryThresholdBytes();
        // Free space is measured only at the preferred download path.
        long availableBytes = mStorageHelper.getAvailableStorageInBytes(mLocationConfig.getPreferredDownloadPath());

        // Number of downloads that fit into the available space at the configured threshold
        int possibleRetries = (int) (availableBytes / downloadRetryThresholdBytes);

        // Integer division truncates. For example, 5,000 bytes free with a 2,000-byte threshold
        // gives 2 retries, while any amount under 2,000 gives 0 and stops here.
        if (possibleRetries == 0) {
            DLog.logf("StorageSpaceSyncComponent: " +
                    "Not enough disk space to run: " +
                    "Avail: %s, " +
                    "Threshold: %s",
                    Long.toString(availableBytes),
                    Long.toString(downloadRetryThresholdBytes));
            return;
        }

        // Matches the generic DISK_FULL code and the download-specific general, internal and
        // external disk-full codes.
        ImmutableSet<UserDownload> downloads = mUserDownloadManager.getDownloads(
                UserDownloadFilter.newMediaErrorCodeFilter(
                        StandardErrorCode.DISK_FULL,
                        DownloadErrorCode.DISK_FULL,
                        DownloadErrorCode.INTERNAL_DISK_FULL,
                        DownloadErrorCode.EXTERNAL_DISK_FULL));

        if (downloads.isEmpty()) {
            return;
        }

        int retryIndex = 0;
        Iterator<UserDownload> downloadIterator = downloads.iterator();
        // Stops at the cap or the end of the set, whichever comes first. Which downloads get
        // retried follows the set's iteration order.
        while (downloadIterator.hasNext() && retryIndex < possibleRetries) {
            UserDownload download = downloadIterator.next();
            // The retry is given a rebuilt copy with the auto-retry flag set, and its return value
            // is ignored.
            download = UserDownload.newBuilder(download).setIsAutoRetryDownload(true).build();
            this.mUserDownloadManager.retry(download, RetryCause.USER_RETRY_FREED_SPACE);
            retryIndex++;
        }
    }
}
