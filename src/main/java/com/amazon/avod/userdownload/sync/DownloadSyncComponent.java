package com.amazon.avod.userdownload.sync;

import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Runs the download sync of a {@link DownloadSyncManager} when the sync framework runs one of its
 * triggers: the download triggers that download code launches, the forced ones, and the periodic
 * and startup syncs.
 */
public class DownloadSyncComponent extends SyncComponent {
    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(
            SyncTrigger.DOWNLOADS, SyncTrigger.DOWNLOADS_FORCE_SYNC, SyncTrigger.GLOBAL_SYNC,
            SyncTrigger.LANGUAGE_CHANGE, SyncTrigger.ALL, SyncTrigger.PERIODIC_SYNC, SyncTrigger.STARTUP);

    private final DownloadSyncManager mSyncManager;

    /**
     * @param syncManager an initialized manager.
     */
    public DownloadSyncComponent(@Nonnull final DownloadSyncManager syncManager) {
        super("DownloadSyncComponent", SyncPolicy.ALWAYS, SyncPriority.NORMAL, TRIGGERS);
        mSyncManager = Preconditions.checkNotNull(syncManager, "syncManager");
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger syncTrigger) {
        mSyncManager.performSync(syncTrigger);
    }
}
