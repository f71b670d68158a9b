package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.readynow.ReadyNowDownloadRetryConfig;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.internal.DownloadManagerFactory;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.internal.DownloadSharing;
import com.amazon.avod.userdownload.internal.UserDownloadAvailabilityCache;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.userdownload.sync.DownloadSyncManager;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides access to user download's shared components and singletons.
 *
 * THREADING: this class is thread-safe.
 */
public class Downloads {
    private final DownloadSharedComponents mSharedComponents;
    private final ReadyNowFacilitator mReadyNowFacilitator;
    private final UserDownloadManager mDownloadManager;
    private final DownloadSyncManager mSyncManager;

    /**
     * Gets a process-wide singleton instance of {@link Downloads}.
     *
     * @return Instance.
     */
    @Nonnull
    public static Downloads getInstance() {
        // Touching Holder here runs its static initializer only once, so the default components
        // are built on the first call.
        return Holder.sInstance;
    }

    /**
     * Resets the current singleton instance to the default.
     */
    public static void resetInstance() {
        // This also goes through Holder, so a first call builds the default instance in the
        // initializer and then replaces it with a second one.
        Holder.sInstance = new Downloads();
    }

    /**
     * Sets the singleton instance for future gets.
     *
     * @param instance Instance.
     */
    public static void setInstance(@Nonnull final Downloads instance) {
        Preconditions.checkNotNull(instance, "instance");
        // On null, checkNotNull throws before the assignment and the previous instance stays.
        Holder.sInstance = instance;
    }

    /**
     * Defers creation of the singleton instance until it's actually needed.
     * This holder class is initialized lazily on the first access of {@code getInstance()}.
     * <p>
     * This needs to explicitly be static and not reference any local variables for genuine lazy
     * initialization to occur.
     */
    private static class Holder {
        /**
         * Volatile so that replacements made by setInstance and resetInstance are seen by threads
         * calling getInstance.
         */
        private static volatile Downloads sInstance;

        static {
            final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "Downloads:CreateSingleton");
            // If this constructor throws, Holder fails to initialize and every later access throws
            // NoClassDefFoundError instead of retrying.
            sInstance = new Downloads();
            Profiler.endTrace(trace);
        }
    }

    /** Singleton constructor which bootstraps all user download components. */
    private Downloads() {
        this(new DownloadSharedComponents(DeviceProperties.getInstance(),
                NetworkConnectionManager.getInstance(),
                ServiceClient.getInstance(),
                MediaSystemSharedDependencies.getInstance().getIdentity(),
                StorageHelper.getInstance()));
    }

    /**
     * Customizable constructor.
     */
    public Downloads(@Nonnull final DownloadSharedComponents sharedComponents) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        // mSharedComponents must be set before this, and the facilitator before the download
        // manager, because newDownloadManagerFactory reads both fields.
        mReadyNowFacilitator = new ReadyNowFacilitator(mSharedComponents.getIdentity(),
                new ReadyNowDownloadRetryConfig(),
                mSharedComponents.getQueueConfig(),
                mSharedComponents.getAppUidManager(),
                mSharedComponents.getDeviceProperties(),
                mSharedComponents.getEventReporter());
        // This passes a supplier, and each call to it builds a new DownloadManagerFactory. If the
        // supplier runs during construction, a subclass override would see its own fields still
        // unset.
        mDownloadManager = new UserDownloadManager(this::newDownloadManagerFactory,
                mSharedComponents.getEventReporter(),
                mSharedComponents.getDownloadNotifier());
        // Built last because it takes the finished download manager.
        mSyncManager = new DownloadSyncManager(mSharedComponents, mDownloadManager);
    }

    /** Get the application UID manager. */
    @Nonnull
    public AppUidManager getAppUidManager() {
        return mSharedComponents.getAppUidManager();
    }

    /** Get the download sharing controller. */
    @Nonnull
    public DownloadSharing getDownloadSharing() {
        return mSharedComponents.getDownloadSharing();
    }

    /** Gets the download location configuration. */
    @Nonnull
    public DownloadLocationConfig getLocationConfig() {
        return mSharedComponents.getLocationConfig();
    }

    /** Get the download queue configuration. */
    @Nonnull
    public DownloadQueueConfig getQueueConfig() {
        return mSharedComponents.getQueueConfig();
    }

    /** Gets a cache of the downloadable assets. */
    @Deprecated
    @Nonnull
    public UserDownloadAvailabilityCache getAvailabilityCache() {
        return mSharedComponents.getAvailabilityCache();
    }

    /**
     * Gets an instance of the single ReadyNow facilitator granted to this
     * Download component.
     */
    @Nonnull
    public ReadyNowFacilitator getReadyNowFacilitator() {
        return mReadyNowFacilitator;
    }

    /**
     * Gets the download manager aggregating a variety of sub-behaviors into a
     * simple-to-use execution model.
     */
    @Nonnull
    public UserDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    /** Get access to the download syncing capabilities. */
    @Nonnull
    public DownloadSyncManager getSyncManager() {
        return mSyncManager;
    }

    /**
     * Produces specialized activities related to a processed {@link UserDownload}.
     *
     * @return Activity facilitates for user download instances.
     */
    @Nonnull
    protected DownloadManagerFactory newDownloadManagerFactory() {
        // RightsManager is looked up on every call. The notification manager lookup waits until
        // the lambda runs.
        return new DownloadManagerFactory(mSharedComponents, RightsManager.getInstance(),
                mReadyNowFacilitator, () -> QueuedInSessionNotificationManager.getInstance());
    }
}
