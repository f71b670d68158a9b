/*
 * Resets persisted DRM state in two cases: when app data is found cleared at startup, and when a
 * user is invalidated on a device whose current user is the device owner. Both paths run on the
 * injected executor and end in resetDrmForcibly, which deletes every license through the DRM
 * system and then resets the PlayReady licensing service. initialize queues the startup check and
 * registers the identity listener. initialize and the reset methods are synchronized on this
 * instance, so a reset never overlaps initialize.
 */
package com.amazon.avod.drm;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.platform.AndroidOwnerChecker;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Takes care of required clean-up of persisted DRM licenses, e.g. when app data is cleared.
 */
@Singleton
public class DrmLicenseCleaner implements MediaComponent {
    private final ExecutorService mExecutor;
    private final AndroidIdentity mIdentity;
    private final BaseDrmSystem mDrmSystem;
    private final PlayReadyLicensingService mLicensingService;
    private final AndroidOwnerChecker mOwnerChecker;
    private final StorageHelper mStorageHelper;

    @Inject
    public DrmLicenseCleaner(@Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlayReadyLicensingService licensingService,
            @Nonnull final ExecutorService executor) {
        // The injected constructor fills identity, owner checker and storage helper from shared
        // singletons or a new instance; the package-private constructor below accepts them
        // directly.
        this(drmSystem, MediaSystemSharedDependencies.getInstance().getIdentity(), licensingService,
                executor, new AndroidOwnerChecker(), StorageHelper.getInstance());
    }

    DrmLicenseCleaner(@Nonnull final BaseDrmSystem drmSystem, @Nonnull final AndroidIdentity identity,
            @Nonnull final PlayReadyLicensingService licensingService, @Nonnull final ExecutorService executor,
            @Nonnull final AndroidOwnerChecker ownerChecker, @Nonnull final StorageHelper storageHelper) {
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mLicensingService = Preconditions.checkNotNull(licensingService, "licensingService");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mOwnerChecker = Preconditions.checkNotNull(ownerChecker, "ownerChecker");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    @Override
    public synchronized void initialize() {
        // The check is only queued here, so initialize can return, and the listener can be
        // registered, before the cleared-data check runs.
        resetDrmIfNecessary();
        mIdentity.getIdentityChangeBroadcaster().addListener(mAccountChangeListener);
    }

    /**
     * Note: This is a synchronized method since it's called from an executor.
     */
    private synchronized void resetDrmForcibly() {
        // Licenses are deleted through the DRM system first, and the licensing service state is
        // reset after that.
        mDrmSystem.deleteAllLicenses();
        mLicensingService.resetState();
    }

    private synchronized void resetDrmIfNecessary() {
        // Check for cleared app data off the calling thread.
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // The inner task runs only when the storage helper reports cleared data at app
                // startup; otherwise nothing is reset.
                mStorageHelper.runIfClearedDataOnAppStartup(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("App data has been cleared: deleting all DRM licenses and "
                                        + "resetting DRM state");

                        // Since we're using an unmanaged thread, call this blocking so it doesn't get interrupted.
                        mIdentity.waitOnInitializationUninterruptibly();

                        resetDrmForcibly();
                    }
                });
            }
        });
    }

    /**
     * Kept in a field so that initialize registers this same listener instance.
     */
    final IdentityChangeListener mAccountChangeListener = new IdentityChangeListener() {
        @Override
        public void onUserInvalidated(@Nonnull final String directedId) {
            // An invalidation while the current user is not the device owner leaves DRM state
            // untouched. For the owner, the reset is queued on the executor rather than run on the
            // broadcasting thread.
            if (mOwnerChecker.isUserDeviceOwner()) {
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        DLog.logf("App clean up required; resetting DRM state");
                        resetDrmForcibly();
                    }
                });
            }
        }
    };
}
