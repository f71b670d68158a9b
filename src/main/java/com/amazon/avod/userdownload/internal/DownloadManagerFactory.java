/*
 * Builds the DownloadManager for the app: either a no-op manager or a DefaultDownloadManager wired
 * to persistence, an executor and orphan cleanup. The constructor null-checks its collaborators
 * and builds one license-helper factory, which every real manager it creates reuses. A real
 * manager gets one UserDownloadPersistence, and that same instance goes to the executor, the queue
 * manager and the orphaned-downloads manager. Subclasses can override the protected create methods
 * to change how those pieces are built.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;

import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.internal.database.DownloadsDatabase;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;

import javax.annotation.Nonnull;

/**
 * Factory for creating a {@link DownloadManager} instance.
 */
public class DownloadManagerFactory {
    private final DownloadSharedComponents mSharedComponents;
    private final RightsManager mRightsManager;
    private final ReadyNowFacilitator mReadyNowFacilitator;
    private final Supplier<QueuedInSessionNotificationManager> mSessionNotificationManager;
    private final UserDownloadLicenseHelper.Factory mLicenseHelperFactory;

    @Nonnull
    public DownloadManagerFactory(@Nonnull final DownloadSharedComponents sharedComponents,
                                  @Nonnull final RightsManager rightsManager,
                                  @Nonnull final ReadyNowFacilitator readyNowFacilitator,
                                  @Nonnull final Supplier<QueuedInSessionNotificationManager> sessionNotificationManager) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mReadyNowFacilitator = Preconditions.checkNotNull(
                readyNowFacilitator, "readyNowFacilitator");
        mSessionNotificationManager = Preconditions.checkNotNull(
                sessionNotificationManager, "sessionNotificationManager");
        // Built once from the shared queue config, event reporter and ReadyNow facilitator, so
        // every real manager from this factory shares the same helper factory.
        mLicenseHelperFactory = new UserDownloadLicenseHelper.Factory(
                mSharedComponents.getQueueConfig(),
                mSharedComponents.getEventReporter(),
                mReadyNowFacilitator);
    }

    /** Creates a new {@link DownloadManager} that could be a no-op. */
    @Nonnull
    public DownloadManager createManager(@Nonnull final Context context, final boolean enableDownloads) {
        // Each call builds new objects and nothing is cached, so calling it twice yields two
        // separate managers.
        return enableDownloads ? createRealManager(context) : createNoopManager(context);
    }

    @Nonnull
    private DownloadManager createNoopManager(@Nonnull final Context context) {
        // The no-op manager gets its own new PauseTokenVendor and DownloadsDatabase. The context
        // is not used on this path.
        return new NoOpDownloadManager(mSharedComponents.getEventReporter(),
                                       new PauseTokenVendor(),
                                       mSharedComponents.getStorageHelper(),
                                       new DownloadsDatabase());
    }

    @Nonnull
    private DownloadManager createRealManager(@Nonnull final Context context) {
        // One persistence per manager, passed to both the executor and the orphaned-downloads
        // manager so that all of them work on the same object.
        final UserDownloadPersistence persistence = createPersistence();
        return new DefaultDownloadManager(mSharedComponents, persistence, createExecutor(context, persistence),
                mRightsManager, mLicenseHelperFactory, createOrphanedDownloadsManager(persistence), context);
    }

    @Nonnull
    protected UserDownloadExecutor createExecutor(@Nonnull final Context context,
                                                  @Nonnull final UserDownloadPersistence persistence) {
        // The same pause token vendor and enabled-status instances go to both the queue manager
        // and the executor, so pause and enable state is held in one place for both.
        final PauseTokenVendor pauseTokenVendor = new PauseTokenVendor();
        final DownloadEnabledStatus downloadEnabledStatus = new DownloadEnabledStatus();
        final DownloadQueueManager downloadQueueManager =
                new DownloadQueueManager(persistence, mSharedComponents.getQueueConfig(),
                        mSharedComponents.getConnectionManager(), mSharedComponents.getDownloadSharing(),
                        mSharedComponents.getIdentity(), downloadEnabledStatus, pauseTokenVendor);
        // The session notification supplier is resolved here, once per executor, rather than in
        // the constructor.
        return new UserDownloadExecutor(persistence,
                mSharedComponents.getDownloadNotifier(),
                mSharedComponents.getAvailabilityCache(),
                mSharedComponents.getDownloadSharing(),
                downloadQueueManager,
                mSharedComponents.getEventReporter(),
                mSharedComponents.getLocationConfig(),
                pauseTokenVendor,
                downloadEnabledStatus,
                mSharedComponents.getQueueConfig(),
                mSharedComponents.getStorageHelper(),
                mSharedComponents.getIdentity(),
                mReadyNowFacilitator,
                mSharedComponents.getAppUidManager(),
                context,
                mSessionNotificationManager.get());

    }
    @Nonnull
    protected UserDownloadPersistence createPersistence() {
        // Combines the shared storage helper with a fresh disk persistence for each manager.
        return new UserDownloadPersistence(
                                           mSharedComponents.getStorageHelper(),
                                           new UserDownloadDiskPersistence());
    }

    @Nonnull
    protected OrphanedDownloadsManager createOrphanedDownloadsManager(
            @Nonnull final UserDownloadPersistence persistence) {
        // Uses the same persistence as the executor, so orphan cleanup acts on the downloads that
        // manager tracks.
        return new OrphanedDownloadsManager(persistence,
                                            mSharedComponents.getIdentity(),
                                            mSharedComponents.getStorageHelper());
    }
}
