package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.DownloadExecutor;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadListenerInternal;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.DownloadProfileAdjustmentCondition;
import com.amazon.avod.metrics.DownloadProfileAdjustmentErrorType;
import com.amazon.avod.metrics.pmet.util.Result;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.ErrorKPIMetricsTransitions;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.ChangeQualityCause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.InternalErrorCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.TtlConfig;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.inject.Provider;

/**
 * The execution engine on top of the media download queue. This class handles various user interface
 * driven events, such as queuing a new download or pausing downloads.
 * <p>
 * All download state transitions are serialized under a single lock.
 */
public class UserDownloadExecutor implements DownloadListenerInternal<UserDownloadJob> {

    /**
     * The lowest queue position. It is the floor when computing one past the highest existing
     * position.
     */
    private static final int START_POSITION = 0;

    /**
     * Lists every allowed (from, to) pair; attemptStateTransition refuses anything missing here,
     * apart from the ERROR override. DELETED has no outgoing entry. DELETING is entered only from
     * DELETE_REQUESTED and can reach only DELETED. QUEUEING can leave only for QUEUED, WAITING,
     * PAUSED or DELETED. A new state needs its rows here, or its transitions are reported as
     * ILLEGAL_STATE_TRANSITION and dropped.
     */
    private static final ImmutableMultimap<UserDownloadState, UserDownloadState>
            ALLOWED_STATE_TRANSITIONS = new ImmutableMultimap.Builder<UserDownloadState, UserDownloadState>()
            .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
            .put(UserDownloadState.QUEUEING, UserDownloadState.WAITING)
            .put(UserDownloadState.QUEUEING, UserDownloadState.PAUSED)
            .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETING)
            .put(UserDownloadState.DELETING, UserDownloadState.DELETED)
            .put(UserDownloadState.QUEUEING, UserDownloadState.DELETED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DELETED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETED)
            .put(UserDownloadState.ERROR, UserDownloadState.DELETED)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETED)
            .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETED)
            .put(UserDownloadState.PAUSED, UserDownloadState.DELETED)
            .put(UserDownloadState.WAITING, UserDownloadState.DELETED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.WAITING, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.PAUSED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.ERROR, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DOWNLOADING)
            .put(UserDownloadState.ERROR, UserDownloadState.DOWNLOADING)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DOWNLOADED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.PAUSED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.ERROR)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.WAITING)
            .put(UserDownloadState.ERROR, UserDownloadState.QUEUED)
            .put(UserDownloadState.ERROR, UserDownloadState.PAUSED)
            .put(UserDownloadState.ERROR, UserDownloadState.WAITING)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.ERROR)
            .put(UserDownloadState.QUEUED, UserDownloadState.ERROR)
            .put(UserDownloadState.WAITING, UserDownloadState.ERROR)
            .put(UserDownloadState.PAUSED, UserDownloadState.ERROR)
            .put(UserDownloadState.QUEUED, UserDownloadState.PAUSED)
            .put(UserDownloadState.WAITING, UserDownloadState.PAUSED)
            .put(UserDownloadState.QUEUED, UserDownloadState.WAITING)
            .put(UserDownloadState.PAUSED, UserDownloadState.WAITING)
            .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
            .put(UserDownloadState.PAUSED, UserDownloadState.QUEUED)
            .build();

    /**
     * The error codes that may replace the code of a download already in ERROR. Any other ERROR to
     * ERROR request returns the record unchanged.
     */
    private static final ImmutableSet<MediaErrorCode> ALLOWED_ERROR_CODE_OVERRIDES = ImmutableSet.<MediaErrorCode>builder()
            .add(StandardErrorCode.MEDIA_EJECTED)
            .add(ServiceErrorCode.DOWNLOAD_NOT_OWNED)
            .add(DownloadErrorCode.AV_MARKETPLACE_CHANGE)
            .build();

    /**
     * Maps the state reported by the download engine to the target user state. ImmutableMap.get
     * returns null for an unmapped key. In updateDownloadState a null target then matches no
     * branch and reaches the null check in attemptStateTransition, so every DownloadableState
     * needs an entry. For that reason the map is passed to checkFullKeyMapping together with the
     * enum class.
     */
    private static final ImmutableMap<Downloadable.DownloadableState, UserDownloadState>
            DOWNLOADABLE_STATE_TRANSITIONS = Preconditions2.checkFullKeyMapping(
            Downloadable.DownloadableState.class,
            new ImmutableMap.Builder<Downloadable.DownloadableState, UserDownloadState>()
                    .put(Downloadable.DownloadableState.NOT_DOWNLOADABLE, UserDownloadState.DELETING)
                    .put(Downloadable.DownloadableState.TOMBSTONED, UserDownloadState.DELETING)
                    .put(Downloadable.DownloadableState.DELETE_IMMEDIATELY, UserDownloadState.DELETING)
                    .put(Downloadable.DownloadableState.QUEUED, UserDownloadState.QUEUED)
                    .put(Downloadable.DownloadableState.ERRORED, UserDownloadState.ERROR)
                    .put(Downloadable.DownloadableState.COMPLETED, UserDownloadState.DOWNLOADED)
                    .put(Downloadable.DownloadableState.DELETED, UserDownloadState.DELETED)
                    .build()
    );

    /**
     * States in which a ready-to-watch internal download is expected to have its file on disk.
     * Used only by the startup file-existence check.
     */
    private static final ImmutableSet<UserDownloadState> WATCHABLE_DOWNLOAD_STATES =
            ImmutableSet.of(
                    UserDownloadState.DOWNLOADED, UserDownloadState.QUEUED, UserDownloadState.WAITING,
                    UserDownloadState.PAUSED, UserDownloadState.DOWNLOADING
            );

    /**
     * A pre-filter for idle downloads that are not finished. Moves still go through
     * attemptTransitionToIdleState, which re-checks the persisted state against
     * IDLABLE_INCOMPLETE_STATES.
     */
    private static final ImmutableSet<UserDownloadState> IDLE_INCOMPLETE_STATES = UserDownloadState.IDLE_WORK_IN_PROGRESS_STATES;

    /**
     * The states from which attemptTransitionToIdleState may move a download. They are tested
     * against the latest persisted copy.
     */
    private static final ImmutableSet<UserDownloadState> IDLABLE_INCOMPLETE_STATES = UserDownloadState.WORK_NEEDED_STATES;

    /**
     * Both the generic and the download-specific disk-full codes. A deletion that frees space
     * retries ERROR downloads that carry any of them.
     */
    private static final ImmutableSet<MediaErrorCode> DISK_FULL_ERRORS = ImmutableSet.of(
            StandardErrorCode.DISK_FULL,
            DownloadErrorCode.DISK_FULL,
            DownloadErrorCode.EXTERNAL_DISK_FULL,
            DownloadErrorCode.INTERNAL_DISK_FULL
    );

    /**
     * Entering ERROR with one of these codes neither increments the consecutive retry count nor
     * stamps a last retry time.
     */
    private static final ImmutableSet<MediaErrorCode> RETRY_COUNTER_NOT_INCREMENTED = ImmutableSet.<MediaErrorCode>builder()
            .addAll(DISK_FULL_ERRORS)
            .add(StandardErrorCode.MEDIA_EJECTED)
            .add(DownloadErrorCode.NO_SERVER_ENTITLEMENTS)
            .build();

    private DownloadExecutor<UserDownloadJob> mDownloadExecutor;

    private UserDownloadLicenseHelper mUserDownloadLicenseHelper;

    /**
     * Notifies the object once it has finished initialization.  Used to prevent execution of
     * requests that depend on initialization until initialization has finished.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * For conditions that require full initialization of the MediaSystem.
     */
    private final InitializationLatch mInitializationLatchMedia = new InitializationLatch(
            String.format("%s:%s", this.getClass().getSimpleName(), "Media"));

    /** All state transitions must be serialized under this lock. */
    private final ProfiledLock mExecutorLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * The store of downloads that are pending changes.  In some cases we must stop an existing
     * download immediately in order to do things like change its location and/or the quality at
     * which it is downloaded.
     */
    private final Map<UserDownload, UserDownload> mDownloadsPendingChange = Maps.newHashMap();

    /** Pause token obtained when initialized without knowledge of the external storage state. */
    private Optional<PauseToken> mStorageStateUnknownPauseToken = Optional.absent();

    /** Pause token obtained during init and release when media system init completes */
    private Optional<PauseToken> mMediaSystemPauseToken = Optional.absent();

    /** This executor is used to asynchronously release download rights until the media components are initialized. */
    private ExecutorService mReleaseRightsExecutor = ExecutorBuilder.newBuilderFor(this)
            .withFixedThreadPoolSize(1)
            .allowCoreThreadExpiry()
            .build();

    private final UserDownloadPersistence mDownloadPersistance;
    private final UserDownloadNotifier mDownloadNotifier;
    private final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;

    private final DownloadSharing mDownloadSharing;
    private final DownloadQueueManager mDownloadQueueManager;
    private final UserDownloadEventReporter mDownloadEventReporter;
    private final DownloadLocationConfig mDownloadLocationConfig;
    private final PauseTokenVendor mPauseTokenVendor;
    private final DownloadEnabledStatus mDownloadEnabledStatus;
    private final DownloadQueueConfig mConfig;
    private final StorageHelper mStorageHelper;
    private final AndroidIdentity mIdentity;
    private final ReadyNowFacilitator mReadyNowFacilitator;
    private final AppUidManager mAppUidManager;
    private Context mContext;
    private final QueuedInSessionNotificationManager mQueuedInSessionNotificationManager;

    /**
     * Constructs a new instance.
     *
     * @param downloadPersistance the persistence object which is responsible for managing persisted download data.
     * @param downloadNotifier the notifier which is responsible for publishing stateful {@link UserDownload} updates.
     * @param userDownloadAvailabilityCache provides access to the {@link UserDownload}
     * cache which stores application-friendly representations of user downloads.
     * @param downloadSharing provides a mechanism for determining whether a given download file can be included in multi-user sharing
     * @param downloadQueueManager persistence object which is responsible for managing persisted download queue data
     * @param userDownloadEventReporter event reporter for download KPIs like time to download
     * @param downloadLocationConfig the object responsible for determining the {@link UserDownload} storage location
     * @param pauseTokenVendor manages all clients that wish to pause the download executor
     * @param downloadEnabledStatus an object responsible for handling the status of the download executor
     * @param downloadQueueConfig the configuration instance used to get download queue configuration values
     * @param storageHelper responsible for the locations of on-disk downloads
     * @param identity maintains identity related objects such as household info
     * @param readyNowFacilitator the object responsible for determining whether the queued download is a ReadyNow download
     * @param appUidManager  provides the capabilities of determining the current app and operating on it
     * @param context the application context
     * @param queuedInSessionNotificationManager notified when a download is cancelled
     */
    UserDownloadExecutor(@Nonnull final UserDownloadPersistence downloadPersistance,
                         @Nonnull final UserDownloadNotifier downloadNotifier,
                         @Nonnull final UserDownloadAvailabilityCache userDownloadAvailabilityCache,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final DownloadQueueManager downloadQueueManager,
                         @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                         @Nonnull final DownloadLocationConfig downloadLocationConfig,
                         @Nonnull final PauseTokenVendor pauseTokenVendor,
                         @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
                         @Nonnull final DownloadQueueConfig downloadQueueConfig,
                         @Nonnull final StorageHelper storageHelper,
                         @Nonnull final AndroidIdentity identity,
                         @Nonnull final ReadyNowFacilitator readyNowFacilitator,
                         @Nonnull final AppUidManager appUidManager,
                         @Nonnull final Context context,
                         @Nonnull final QueuedInSessionNotificationManager queuedInSessionNotificationManager) {
        mDownloadPersistance = Preconditions.checkNotNull(downloadPersistance, "downloadPersistance");
        mDownloadNotifier = Preconditions.checkNotNull(downloadNotifier, "downloadNotifier");
        mUserDownloadAvailabilityCache =
                Preconditions.checkNotNull(userDownloadAvailabilityCache, "userDownloadAvailabilityCache");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mDownloadQueueManager = Preconditions.checkNotNull(downloadQueueManager, "downloadQueueManager");
        mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");
        mConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mContext = Preconditions.checkNotNull(context, "context");
        mQueuedInSessionNotificationManager = Preconditions.checkNotNull(
                queuedInSessionNotificationManager, "queuedInSessionNotificationManager");
    }

    /**
     * Initializes the download executor. This will initialize state that is is needed by other objects
     * before Media framework components can be initialized.
     * <p>
     * <b>Note:</b> This method must only be called once.
     */
    public void initialize() {
        mInitializationLatch.start(120L, TimeUnit.SECONDS);

        mDownloadEnabledStatus.initialize(mContext);

        // Computed before this method ever takes the lock, since getAllAvailableDownloadKeys
        // asserts that the lock is not held. It checks the file system once for each SD card
        // download.
        final ImmutableSet<String> downloadKeysPendingProcessing = getAllAvailableDownloadKeys();
        mUserDownloadAvailabilityCache.initialize(mDownloadPersistance.getAllDownloads(),
                downloadKeysPendingProcessing);

        mDownloadQueueManager.initialize(mContext);
        updateDownloadsWithPreferredDownloadLocation();

        // Must run before complete(), because it throws IllegalStateException once the latch
        // reports initialized.
        checkInternalDownloadAvailabilityDuringInitialization();

        // pause(), resume() and the other public methods call checkInitialized, so nothing below
        // may use them before this point.
        mInitializationLatch.complete();

        mDownloadLocationConfig.registerOnSettingChangeListener(new OnDownloadLocationChangedListener());

        // Pause until the media components are initialized; the token is released in
        // initializeWithMediaComponents. The token is obtained while holding the executor lock.
        final ProfiledLock.Key lock = mExecutorLock.lock("pauseExecutionUntilMediaSystemInitializes");
        try {
            // The media-system token reuses the EXTERNAL_STORAGE_STATE_UNKNOWN cause.
            // getPauseStatus therefore reports that cause until initializeWithMediaComponents
            // resumes the token, even when the storage state is known. refreshCurrentTask inside
            // pause() does nothing yet, because the media latch is still incomplete.
            mMediaSystemPauseToken = Optional.of(pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
        } finally {
            mExecutorLock.unlock(lock);
        }

        // Handle SD card state change
        if (!mStorageHelper.isExternalStorageStateKnown()) {
            // Takes a second, separate pause token. Only the storage-available or
            // storage-unavailable handler releases it.
            onExternalStorageStateUnknown();
        }
        mStorageHelper.addExternalStorageStatusChangeListener(new OnExternalStorageMountListener());
        // Checked again after the listener is registered, so a state that became known before
        // registration is still applied. Each storage handler releases the unknown-state token if
        // one is held.
        if (mStorageHelper.isExternalStorageStateKnown()) {
            if (mStorageHelper.getExternalDownloadDir().isPresent()) {
                onExternalStorageAvailable();
            } else {
                onExternalStorageUnavailable();
            }
        }
    }

    /**
     * Initializes all the Media framework components required by UserDownloads to work.
     * <p>
     * <b>Note:</b> This method must only be called once and after {@link #initialize()}.
     *
     * @param downloadExecutorFactory responsible for creating the media download executor.
     * @param pluginProviders list of plugins that the user requests to download non-media content.
     * @param userDownloadLicenseHelper the helper that provides all functionality related to DRM
     */
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory downloadExecutorFactory,
                                              @Nonnull final ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
                                              @Nonnull final UserDownloadLicenseHelper userDownloadLicenseHelper) {
        Preconditions.checkNotNull(downloadExecutorFactory, "downloadExecutorFactory");
        Preconditions.checkNotNull(pluginProviders, "pluginProviders");
        // Requires initialize() to have completed first.
        mInitializationLatch.checkInitialized();
        mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);

        mUserDownloadLicenseHelper = Preconditions.checkNotNull(userDownloadLicenseHelper, "userDownloadLicenseHelper");
        // This executor is passed as the listener, so engine callbacks such as updateState,
        // updateProgress and onJobStarted arrive here from now on.
        mDownloadExecutor = downloadExecutorFactory.newDownloadExecutor(
                this.getClass().getSimpleName(), mDownloadQueueManager,
                this, pluginProviders);

        // Completed before the startup token is resumed. resume() calls refreshCurrentTask, which
        // returns early until this latch is initialized. Reversing the order would leave the queue
        // idle until some later refresh.
        mInitializationLatchMedia.complete();

        final ProfiledLock.Key lock = mExecutorLock.lock("PostInitializeWithMediaComponents");
        try {
            // Under the lock, this resumes the startup pause token and swaps the rights-release
            // executor for a direct one. From then on deleteDownloadRecord releases rights on the
            // calling thread while holding the lock. Tasks already queued on the old single thread
            // wait on the media latch, which is now complete.
            if (mMediaSystemPauseToken.isPresent()) {
                resume(mMediaSystemPauseToken.get());
                mMediaSystemPauseToken = Optional.absent();
            }

            // All media download operations are now initialized, set the appropriate executor.
            mReleaseRightsExecutor = MoreExecutors.newDirectExecutorService();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Expresses an explicit user/device request to disable the download queue for the given app package
     * name.
     */
    public void disable(final DisableCause disableCause, @Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(disableCause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ProfiledLock.Key lock = mExecutorLock.lock("disable");

        try {
            DLog.logf("DWNLD Disabling the download executor for app %s, cause %s", owningAppPackageName, disableCause);

            // Time is accrued under the old enabled status before the flag flips. The metric
            // update chooses between disabled and inactive duration from the current flag.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, false);
            // Moves every idle download of this app to PAUSED. Downloads of other apps keep their
            // QUEUED or WAITING state.
            updateIdleDownloadsBasedOnQueueStatus(disableCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Expresses an explicit user/device request to enable this queue back for the given app package name.
     *
     * @param owningAppPackageName
     *            The owning App package name of the app that tried to enable the download executor.
     */
    public void enable(@Nonnull final EnableCause cause, @Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ProfiledLock.Key lock = mExecutorLock.lock("enable");
        try {
            DLog.logf("DWNLD Enabling the download executor for app %s, cause %s", owningAppPackageName, cause);

            // Same ordering as in disable(): the elapsed time is charged to the disabled status
            // before the flag flips.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, true);
            // Idle downloads of this app leave PAUSED for QUEUED, or for WAITING while any pause
            // token is out.
            updateIdleDownloadsBasedOnQueueStatus(cause);
            // Since the state of idle downloads may have changed above it might be necessary
            // to start a new download at this point.
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /** Returns the current pause status flags, based on the active vended tokens. */
    public ImmutableSet<PauseCause> getPauseStatus() {
        mInitializationLatch.checkInitialized();

        // Serialize access to mPauseTokenVendor to eliminate race conditions.
        final ProfiledLock.Key lock = mExecutorLock.lock("getPauseStatus");

        try {
            // The result is a set of causes, so two tokens with the same cause appear once.
            // StreamingDownloadEventListener.shouldUpdate compares its size against one.
            return mPauseTokenVendor.getVendedTokenCauses();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private class OnDownloadLocationChangedListener implements DownloadLocationConfig.OnDownloadLocationSettingChangeListener {
        @Override
        public void onSettingChanged() {
            updateDownloadsWithPreferredDownloadLocation();
        }
    }

    /** Inner listener class for sdcard (un)mount events. */
    private class OnExternalStorageMountListener implements ExternalStorageStatusChangeListener {
        @Override
        public void onExternalStorageMounted() {
            DLog.logf("DWNLD External storage changed: mounted");
            onExternalStorageAvailable();
        }

        @Override
        public void onExternalStorageUnmounted() {
            DLog.logf("DWNLD External storage changed: unmounted");
            onExternalStorageUnavailable();
        }
    }

    /**
     * Supplies a pause token that pauses the downloads until the token is explicitly resumed.
     *
     * @param pauseCause
     *            A non-null developer-friendly message explaining the context of the pause operation.
     * @return a {@link PauseToken} instance corresponding to this pause.
     */
    public PauseToken pause(@Nonnull final PauseCause pauseCause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(pauseCause, "cause");

        PauseToken token;

        final ProfiledLock.Key lock = mExecutorLock.lock("pause");
        try {
            // Each call vends a new token that must be passed back to resume(). While any token is
            // out, idle downloads of enabled apps move to WAITING.
            token = mPauseTokenVendor.requestToken(pauseCause);
            DLog.logf("DWNLD Acquired pause token: %s", token);
            updateIdleDownloadsBasedOnQueueStatus(pauseCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lock);
        }

        return token;
    }

    /**
     * Resumes an existing pause token.
     *
     * @param pauseToken
     *            An existing pause token.
     */
    public void resume(@Nonnull final PauseToken pauseToken) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(pauseToken, "token");

        final ProfiledLock.Key lock = mExecutorLock.lock("resume");
        try {
            DLog.logf("DWNLD Releasing pause token: %s", pauseToken);
            mPauseTokenVendor.releaseToken(pauseToken);
            // Idle downloads are re-evaluated with the token's own resume cause. They go back to
            // QUEUED only when no token remains.
            updateIdleDownloadsBasedOnQueueStatus(pauseToken.getCause().getResumeCause());
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Walks every persisted download. Each one in an idle incomplete state is moved to the idle
     * state that matches the current enable flag and pause tokens. Each move is persisted,
     * published and reported with eventCause.
     */
    private void updateIdleDownloadsBasedOnQueueStatus(@Nonnull Cause eventCause) {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateIdleDownloadsBasedOnQueueStatus");

        try {
            // Sets the correct idle state for all idle downloads based on the queue state (e.g., paused)
            for (final UserDownload cachedDownload : mDownloadPersistance.getAllDownloads()) {
                if (IDLE_INCOMPLETE_STATES.contains(cachedDownload.getState())) {
                    final Optional<UserDownload> newDownload = attemptTransitionToIdleState(cachedDownload);
                    if (newDownload.isPresent()) {
                        mDownloadEventReporter.reportOperationWithCause(newDownload.get(), eventCause);
                        mDownloadPersistance.update(newDownload.get());
                        final UserDownload updatedDownload = notifyStateUpdate(newDownload.get());

                        // ReadyNow downloads report PAUSED as paused and QUEUED as in progress. A
                        // move to WAITING reports nothing.
                        if (mReadyNowFacilitator.isReadyNowDownload(updatedDownload)) {
                            if (updatedDownload.getState() == UserDownloadState.PAUSED) {
                                mReadyNowFacilitator.reportStatus(updatedDownload, ReportState.DOWNLOAD_PAUSED);
                            } else if (updatedDownload.getState() == UserDownloadState.QUEUED) {
                                mReadyNowFacilitator.reportStatus(updatedDownload, ReportState.DOWNLOAD_IN_PROGRESS);
                            }
                        }
                    } else if (!getPauseStatus().isEmpty()) {
                        // No move was needed but the queue is paused, so the cause is still
                        // recorded against the unchanged download.
                        mDownloadEventReporter.reportOperationWithCause(cachedDownload, eventCause);
                    }
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Attempts to transition the given {@link UserDownload} to the correct Idle state based on
     * the current pause status.
     *
     * @return Optional.absent if not in a transitionable state to idle and/or if there was an error.
     */
    private Optional<UserDownload> attemptTransitionToIdleState(@Nonnull final UserDownload userDownload) {
        final Optional<UserDownload> optionalUpdatedDownload = getLatestVersion(userDownload);
        if (!optionalUpdatedDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to idle for %s because it isn't in memory anymore",
                    userDownload.getState(), userDownload);
            mDownloadEventReporter.reportOperationWithCause(userDownload,
                    InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }
        final UserDownload actualCachedDownload = optionalUpdatedDownload.get();
        final UserDownloadState actualState = actualCachedDownload.getState();

        // Checked against the latest persisted state, not the state of the caller's copy.
        if (!IDLABLE_INCOMPLETE_STATES.contains(actualState)) {
            return Optional.absent();
        }

        final boolean isEnabled = mDownloadEnabledStatus.isDownloadEnabled(actualCachedDownload.getOwningAppPackageName());
        final boolean hasVendedTokens = mPauseTokenVendor.hasAnyVendedTokens();
        // The target depends on two inputs. If the app is enabled and no pause token is out, it is
        // QUEUED. If the app is enabled and any token is out, it is WAITING. If the app is
        // disabled, it is PAUSED whatever the tokens. Already being in the target returns absent,
        // so absent does not mean failure here.
        if (isEnabled) {
            if (!hasVendedTokens && actualState != UserDownloadState.QUEUED) {
                return attemptStateTransition(actualCachedDownload, UserDownloadState.QUEUED, Optional.absent());
            } else if (hasVendedTokens && actualState != UserDownloadState.WAITING) {
                return attemptStateTransition(actualCachedDownload, UserDownloadState.WAITING, Optional.absent());
            }
        } else {
            if (actualState != UserDownloadState.PAUSED) {
                return attemptStateTransition(actualCachedDownload, UserDownloadState.PAUSED, Optional.absent());
            }
        }
        return Optional.absent();
    }

    /**
     * Forces the device to re-evaluate the current download task, triggering a download of
     * the top item in the queue, as appropriate.
     */
    public void refreshCurrentTask() {
        mInitializationLatch.checkInitialized();

        // Before initializeWithMediaComponents there is no download engine, so such calls are
        // dropped. Resuming the startup token performs the first real refresh.
        if (!mInitializationLatchMedia.isInitialized()) {
            return;
        }
        final ProfiledLock.Key lock = mExecutorLock.lock("refreshCurrentTask");
        try {
            mDownloadExecutor.refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Gets the latest version of the Userdownload
     * */
    Optional<UserDownload> getLatestVersion(@Nonnull final UserDownload download) {
        final Optional<UserDownload> result = mDownloadPersistance.getPersistedDownload(download);
        // A missing record is only a weak failure, and the absent result goes back to the caller.
        // Every caller in this class treats absent as a no-op.
        Preconditions2.checkStateWeakly(result.isPresent(),
                "Attempting an update for a download that is not in persistence: %s", download);
        return result;
    }

    /**
     * Update the path to the downloaded file, and the package name associated with the download.
     *
     * @return Updated UserDownload object if the download was found, Absent otherwise
     */
    public Optional<UserDownload> updatePathAndOwner(@Nonnull final UserDownload download,
                                                     @Nonnull final File newAbsolutePath,
                                                     @Nonnull final String owningAppPackageName) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(newAbsolutePath, "newAbsolutePath");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        Optional<UserDownload> returnValue = Optional.absent();

        final ProfiledLock.Key lock = mExecutorLock.lock("updatePathAndOwner");
        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(download);
            if (!cachedDownload.isPresent()) {
                DLog.warnf("DWNLD No download is found for update, owning app is %s ", owningAppPackageName);
                return Optional.absent();
            }
            // A File with a null parent string takes only the child, so the stored relative path
            // is just the file name. For example, /a/b/title.mp4 becomes title.mp4.
            final Optional<File> newRelativeStoragePath = Optional.of(new File((String) null, newAbsolutePath.getName()));

            // The location comes from the caller's copy and everything else from the persisted
            // one. Visibility becomes ALWAYS, and the download is marked available in the cache.
            final UserDownload.Builder builder = UserDownload.newBuilder(cachedDownload.get())
                    .setStoragePath(
                            download.getUserDownloadLocation(),
                            newAbsolutePath,
                            newRelativeStoragePath)
                    .setOwningAppPackageName(owningAppPackageName)
                    .setVisibility(DownloadVisibility.ALWAYS);
            final UserDownload updatedDownload = builder.build();
            mDownloadPersistance.update(updatedDownload);
            mUserDownloadAvailabilityCache.markAsAvailable(updatedDownload);
            returnValue = Optional.of(notifyStateUpdate(updatedDownload));
        } finally {
            mExecutorLock.unlock(lock);
        }
        return returnValue;
    }

    /**
     * Updates the value of the owning App Specific ID associated with this download.
     * This is a no-op if the specified {@code requesterAppPackageName} does not match
     * the existing download's owning app package name.
     *
     * @param downloadRequest
     *            The download to be updated.
     * @param newId
     *            The new app-specific ID.
     * @param requesterAppPackageName
     *            The caller/requestor/calling app package name.
     * @return The updated download object if it was actually updated.
     */
    public Optional<UserDownload> updateOwningAppSpecificId(@Nonnull final UserDownload downloadRequest,
                                                            @Nonnull final String newId,
                                                            @Nonnull final String requesterAppPackageName) {
        Preconditions.checkNotNull(downloadRequest, "download");
        Preconditions.checkNotNull(newId, "newId");
        Preconditions.checkNotNull(requesterAppPackageName, "requesterAppPackageName");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateOwningAppSpecificId");
        try {
            final Optional<UserDownload> optionalCachedDownload = getLatestVersion(downloadRequest);
            if (!optionalCachedDownload.isPresent()) {
                DLog.warnf("DWNLD No download is found for update.");
                return Optional.absent();
            }
            // Only the owning app may change the ID; a mismatch returns absent without touching
            // persistence.
            if (!requesterAppPackageName.equals(optionalCachedDownload.get().getOwningAppPackageName())) {
                DLog.warnf("DWNLD Cannot update the app-specific ID of a download owned by another app.");
                return Optional.absent();
            }
            final UserDownload updatedDownload = UserDownload.newBuilder(optionalCachedDownload.get())
                    .setOwningAppSpecificId(Optional.of(newId)).build();

            // Persisted without a state notification.
            mDownloadPersistance.update(updatedDownload);
            return Optional.of(updatedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private Optional<UserDownload> transitionToDeletedState(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        // Computed before this method takes the lock. Its only caller, deleteLocked, already holds
        // the lock.
        final Optional<UserDownload> newDownload = attemptStateTransition(download, UserDownloadState.DELETED, Optional.<MediaErrorCode>absent());
        if (!newDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot transition download state to DELETED");
            return Optional.absent();
        }

        final ProfiledLock.Key lock = mExecutorLock.lock("transitionToDeletedState");
        try {
            deleteDownloadRecord(newDownload.get());
            final UserDownload updatedDownload = notifyStateUpdate(newDownload.get());

            // Uses the pre-transition download for the size check: freeing a non-empty download
            // lets disk-full errors retry.
            retryDiskFullErrorsIfNeeded(download);

            refreshCurrentTask();

            return Optional.of(updatedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Updates the download metadata associated with this download.
     * Always returns true.
     */
    public boolean updateDownloadMetadata(@Nonnull final UserDownloadMetadata metadata,
                                          @Nonnull final ImmutableSet<OfferId> titleOffers) {
        Preconditions.checkNotNull(metadata, "Metadata");
        Preconditions.checkNotNull(titleOffers, "titleOffers");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateDownloadMetadata");
        try {
            mDownloadPersistance.updateTitleMetadata(metadata, titleOffers);
        } finally {
            mExecutorLock.unlock(lock);
        }
        return true;
    }

    /**
     * Updates the download season metadata associated with this series.
     */
    public void updateSeasonMetadata(@Nonnull final UserDownloadMetadata.SeasonMetadata seasonMetadata,
                                     @Nonnull final ImmutableSet<OfferId> seasonOffers,
                                     @Nonnull final ImmutableSet<OfferId> seriesOffers) {
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        Preconditions.checkNotNull(seasonOffers, "seasonOffers");
        Preconditions.checkNotNull(seriesOffers, "seriesOffers");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateSeasonMetadata");
        try {
            mDownloadPersistance.updateSeasonMetadata(seasonMetadata, seasonOffers, seriesOffers);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Register a new download operation. The execution thread will eventually pick it up and process it.
     *
     * @param userDownloadRequest
     *            The request object wrapping all the information required to queue this download.
     * @param queueCause
     *            An explicit enumeration about the context for the current queuing request.
     * @param positionOffset
     *            Setting position offset for the download being queued
     * @return the {@link UserDownload} queued
     */
    @Nonnull
    private UserDownload queue(@Nonnull final UserDownloadRequest userDownloadRequest, @Nonnull final QueueCause queueCause, final int positionOffset)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownloadRequest, "request");
        Preconditions.checkNotNull(queueCause, "cause");

        final ProfiledLock.Key lock = mExecutorLock.lock("queue");
        try {
            final UserDownload newDownload = userDownloadRequest.convertToUserDownload();

            final Optional<UserDownload> optionalOldDownload = mDownloadPersistance.getPersistedDownload(newDownload);
            // Throws DuplicateUserDownloadRequestException when the new request comes from a
            // package that is neither isAIVPackage nor isPVVRPackage. Returns true when there is
            // no old record, or when the old one was removed to make way. False leaves the old
            // record in place, and it is returned unchanged below.
            final boolean downloadValid = prepareToRedownloadIfNecessary(newDownload, optionalOldDownload);
            if (optionalOldDownload.isPresent() && !downloadValid) {
                DLog.logf("DWNLD %s was not queued because it already exists and shouldn't be redownloaded", optionalOldDownload.get());
                return optionalOldDownload.get();
            }

            // The position is one past the highest position in the owner's current queue, plus the
            // offset. For example, snapshot positions 0, 1 and 4 with offset 2 give 7.
            final int queuePosition = getQueuePosition(newDownload) + positionOffset;

            // The download starts in QUEUEING. It reaches QUEUED, WAITING or PAUSED only when the
            // persistence future succeeds and DownloadQueueingToQueuedCallback runs. Only
            // SYNC_QUEUE requests are flagged as auto downloads.
            final UserDownload queueingDownload = UserDownload.newBuilder(newDownload)
                    .setState(UserDownloadState.QUEUEING)
                    .setQueuePosition(queuePosition)
                    .setIsAutoDownload(queueCause == QueueCause.SYNC_QUEUE)
                    .build();

            // The insert is asynchronous. The QUEUEING download is reported and published to
            // observers before it has been written.
            final ListenableFuture<UserDownload> future =
                    mDownloadPersistance.add(queueingDownload, userDownloadRequest.getAllOfferIds());
            DLog.logf("DWNLD Started database insertion for download: %s", newDownload);

            mDownloadEventReporter.reportOperationWithCause(newDownload, queueCause);

            final UserDownload returnedDownload = notifyStateUpdate(queueingDownload);

            Futures.addCallback(future, new DownloadQueueingToQueuedCallback(returnedDownload), MoreExecutors.directExecutor());
            return returnedDownload;
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Register a new download operation. The execution thread will eventually pick it up and process it.
     *
     * @param userDownloadRequest
     *            The request object wrapping all the information required to queue this download.
     * @param queueCause
     *            An explicit enumeration about the context for the current queuing request.
     * @return the {@link UserDownload} queued
     */
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest userDownloadRequest, @Nonnull final QueueCause queueCause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {
        return queue(userDownloadRequest, queueCause, 0);
    }

    /**
     * Add a list of download requests to the download queue. The execution thread will eventually pick them up and process them.
     *
     * @param userDownloadRequests
     *            The request objects wrapping all the information required to queue a list of downloads.
     * @param queueCause
     *            An explicit enumeration about the context for the current queuing request.
     * @return oderd list of {@link UserDownload}s queued
     */
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> userDownloadRequests,
                                             @Nonnull final QueueCause queueCause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException,
            UserDownloadRequest.DuplicateUserDownloadRequestException {

        final ImmutableList.Builder<UserDownload> builder = ImmutableList.builder();
        /*
         * UserDownloads are queued in the order of the passed list.
         */
        for (int position = 0; position < userDownloadRequests.size(); position++) {
            // Each request is queued in turn with its list index as the offset. If one throws, the
            // earlier ones stay queued and the rest are not attempted.
            builder.add(queue(userDownloadRequests.get(position), queueCause, position));
        }
        return builder.build();
    }

    /*
     * Checks whether we should re-queue because an already queued download is not valid anymore.
     */
    private boolean prepareToRedownloadIfNecessary(
            @Nonnull final UserDownload hypotheticalDownload,
            @Nonnull final Optional<UserDownload> optionalOldDownload)
            throws UserDownloadRequest.DuplicateUserDownloadRequestException {
        mExecutorLock.checkLocked("prepareToRedownloadIfNecessary");

        if (!optionalOldDownload.isPresent()) {
            return true;
        }

        final UserDownload oldDownload = optionalOldDownload.get();
        final boolean downloadAvailable = mDownloadSharing.isDownloadAccessible(oldDownload);
        // "Other app" here means that neither isAIVPackage nor isPVVRPackage holds for the owning
        // package.
        final boolean existingOwnedByOtherApp =
                !(mAppUidManager.isAIVPackage(oldDownload.getOwningAppPackageName()) || AppUidManager.isPVVRPackage(oldDownload.getOwningAppPackageName()));
        final boolean newOwnedByOtherApp =
                !(mAppUidManager.isAIVPackage(hypotheticalDownload.getOwningAppPackageName()) || AppUidManager.isPVVRPackage(hypotheticalDownload.getOwningAppPackageName()));

        // There are four outcomes. If the new owner is another app,
        // DuplicateUserDownloadRequestException is thrown. If the existing download is owned by
        // another app, its record is removed and this request takes over. If both are owned by AIV
        // or PVVR packages and the old download is accessible, false is returned and nothing
        // changes. Otherwise the inaccessible old record is removed and the download is queued
        // again.
        if (newOwnedByOtherApp) {
            DLog.warnf("DWNLD App with package name %s tried to re-queue existing download",
                    hypotheticalDownload.getOwningAppPackageName());
            if (mReadyNowFacilitator.isReadyNowDownload(hypotheticalDownload)) {
                mReadyNowFacilitator.reportStatus(hypotheticalDownload, ReportState.ENQUEUE_FAILURE);
            }
            throw new UserDownloadRequest.DuplicateUserDownloadRequestException("Duplicate download request");
        } else if (existingOwnedByOtherApp) {
            DLog.logf("DWNLD User queued an existing download owned by app with package name: %s", oldDownload.getOwningAppPackageName());
            if (mReadyNowFacilitator.isReadyNowDownload(oldDownload)) {
                mReadyNowFacilitator.reportStatus(oldDownload, ReportState.SAVE_FAILURE);
            }
        } else if (downloadAvailable) {
            // The download already exists and is available, so there is nothing to update.
            Preconditions2.failWeakly("Cannot re-queue a user download that already exists and is currently available: %s", hypotheticalDownload);
            mDownloadEventReporter.reportOperationWithCause(hypotheticalDownload, InternalErrorCause.DUPLICATE_QUEUE_REQUEST);
            return false;
        }

        // Synchronously remove the old record before the new download is queued.
        final Optional<UserDownload> transitionedDownload = attemptStateTransition(oldDownload, UserDownloadState.DELETED, Optional.absent());
        // If the old record cannot move to DELETED, returning false makes queue() return the old
        // record instead of adding a second one.
        if (!transitionedDownload.isPresent()) {
            return false;
        }
        // The old record leaves persistence before queue() inserts the new download that matched
        // it.
        deleteDownloadRecord(transitionedDownload.get());

        final RedownloadCause eventCause = existingOwnedByOtherApp ?
                RedownloadCause.USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD : RedownloadCause.UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM;
        mDownloadEventReporter.reportOperationWithCause(hypotheticalDownload, eventCause);

        return true;
    }

    private int getQueuePosition(@Nonnull final UserDownload downloadToQueue) {
        mExecutorLock.checkLocked("getQueuePosition");

        // The snapshot is of the download owner's queue, resolved through the registered users
        // rather than the current user.
        final ImmutableList<UserDownload> downloadQueueSnapshot = mDownloadQueueManager.getDownloadQueueSnapshot(
                mIdentity.getHouseholdInfo().getRegisteredUser(downloadToQueue.getOwnerId()));

        int startingPosition = START_POSITION;
        for (final UserDownload download : downloadQueueSnapshot) {
            startingPosition = Math.max(startingPosition, download.getQueuePosition() + 1);
        }
        return startingPosition;
    }

    /**
     * Alters a download instruction such that it is moved to the top of the download queue.
     *
     * @param holder
     *            An object representing a valid queued download.
     * @param cause
     *            The cause of this make active operation.
     * @return the {@link UserDownload} that was moved to the top of the queue.
     */
    @Nonnull
    public UserDownload makeActive(@Nonnull final UserDownload holder, @Nonnull final MakeActiveCause cause) {
        mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lock = mExecutorLock.lock("makeActive");

        UserDownload activedDownload = holder;
        try {
            final Optional<UserDownload> optionalCachedDownload = getLatestVersion(holder);
            // When the download is gone, the holder is returned unchanged and nothing is reported.
            if (optionalCachedDownload.isPresent()) {
                final ImmutableList<UserDownload> downloadQueueSnapshot = mDownloadQueueManager.getDownloadQueueSnapshot(
                        mIdentity.getHouseholdInfo().getRegisteredUser(holder.getOwnerId()));
                activedDownload = mDownloadQueueManager.promoteDownloadToFrontOfQueue(optionalCachedDownload.get(), downloadQueueSnapshot);
                // Promoting also re-enables the owning app's downloads, so a disabled queue starts
                // again.
                enable(EnableCause.USER_MAKE_ACTIVE, activedDownload.getOwningAppPackageName());
                refreshCurrentTask();

                DLog.logf("DWNLD Moved download %s to front of queue", activedDownload);
                mDownloadEventReporter.reportOperationWithCause(activedDownload, cause);
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
        return activedDownload;
    }

    /**
     * Attempts to move a download from the error state to an idle state given some
     * internal retry, Android connectivity event or user action.
     *
     * @param holder
     *            An object representing a valid downloaded download.
     *
     * @return Optional.absent if there was a failure while trying to transition to queued, such as an invalid state.  Otherwise, returns
     * optional.present download object that was queued as the result of this retry attempt.
     */
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload holder, @Nonnull final RetryCause retryCause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(holder, "download");
        Preconditions.checkNotNull(retryCause, "cause");
        Optional<UserDownload> returnValue;

        final ProfiledLock.Key lock = mExecutorLock.lock("retry");
        try {
            // The license is no longer valid but can be refreshed; a forced sync refreshes the licenses.
            if (!UserDownloadLicenseHelper.hasValidLicense(holder) && UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(holder)) {
                RequestSyncServiceLauncher.newLauncher(mContext).withExpeditedFlag().withManualFlag()
                        .withTrigger(SyncTrigger.DOWNLOADS_FORCE_SYNC).launch();
                // This path makes no state change, enable or report; the caller gets its own
                // holder back unchanged.
                returnValue = Optional.of(holder);
            } else {
                // Only a download whose latest copy is in ERROR can be retried. Anything else is a
                // weak failure that returns absent.
                returnValue = retryIfPossible(holder);
                if (returnValue.isPresent()) {
                    enable(EnableCause.USER_RETRY, returnValue.get().getOwningAppPackageName());
                    mDownloadEventReporter.reportOperationWithCause(returnValue.get(), retryCause);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
        return returnValue;
    }

    /**
     * Explicitly alters the quality/audio format with which an existing download entry will be fulfilled.
     * The downloadable is deleted and queued again with the new config.
     * The new config's quality/audio format take precedence over the original download's.
     *
     * @param holder
     *            An object representing a valid downloaded download.
     * @param quality The new quality the download should have
     * @param format The audio format the new download should have
     * @param cause The cause of the download quality change.
     * @return the {@link UserDownload} recreated, if possible. Otherwise, an absent optional.
     */
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload holder, @Nonnull final MediaQuality quality, @Nonnull final AudioFormat format,
                                                @Nonnull final ChangeQualityCause cause) {
        mInitializationLatch.checkInitialized();
        Optional<UserDownload> returnValue;

        final ProfiledLock.Key lock = mExecutorLock.lock("changeQuality");
        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(holder);
            // This is a weak check only; the next condition is what actually stops deleting or
            // deleted downloads.
            Preconditions2.checkStateWeakly(cachedDownload.isPresent() && !DownloadQueueFactory.DELETE_STATES.contains(cachedDownload.get().getState()),
                    "Cannot change quality for a download that is deleting or deleted: %s",
                    holder);
            if (!cachedDownload.isPresent() || DownloadQueueFactory.DELETE_STATES.contains(cachedDownload.get().getState())) {
                return Optional.absent();
            }
            final UserDownload actualCachedDownload = cachedDownload.get();

            // With the same quality and audio format nothing is redownloaded and the queue is not
            // re-enabled.
            if (actualCachedDownload.getDownloadQuality().equals(quality) && actualCachedDownload.getAudioFormat().equals(format)) {
                returnValue = Optional.of(actualCachedDownload);
            } else {
                // The path is recomputed from the title ID at the best available location starting
                // from the current one, which may differ from the current location.
                final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(actualCachedDownload.getAsin());
                final Pair<UserDownloadLocation, File> existingLocationAndPath = mDownloadLocationConfig.getBestAvailableAbsolutePath(
                        actualCachedDownload.getUserDownloadLocation(), relativePathFromTitleId);

                // Transfer all fields except the ones we explicitly want to reset
                final UserDownload newPreferences = recreateWithNewConfig(actualCachedDownload)
                        .setDownloadQuality(quality)
                        .setAudioFormat(format)
                        .setStoragePath(
                                existingLocationAndPath.first,
                                existingLocationAndPath.second,
                                Optional.of(relativePathFromTitleId)
                        )
                        .build();
                returnValue = redownloadWithNewConfig(actualCachedDownload, newPreferences);
                if (returnValue.isPresent()) {
                    enable(EnableCause.USER_CHANGE_QUALITY, returnValue.get().getOwningAppPackageName());
                    mDownloadEventReporter.reportOperationWithCause(returnValue.get(), cause);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
        return returnValue;
    }

    /**
     * Attempts to initiate re-download for a given in-error download.
     *
     * @param holder
     *            An object representing a valid, in-error downloaded download.
     * @param redownloadCause The cause for the re-download
     * @return the {@link UserDownload} recreated if possible. Otherwise, an absent optional.
     */
    public Optional<UserDownload> redownload(@Nonnull final UserDownload holder, @Nonnull final RedownloadCause redownloadCause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(holder, "download");
        Preconditions.checkNotNull(redownloadCause, "cause");

        final ProfiledLock.Key lock = mExecutorLock.lock("redownload");
        try {
            final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(holder.getAsin());
            final Pair<UserDownloadLocation, File> existingLocationAndPath =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(holder.getUserDownloadLocation(), relativePathFromTitleId);

            final Optional<UserDownload> cachedDownload = getLatestVersion(holder);
            // Only a persisted download in ERROR is redownloaded. The path above is computed from
            // the caller's copy even when the download turns out not to qualify.
            final boolean isInErrorState = cachedDownload.isPresent() && cachedDownload.get().getState() == UserDownloadState.ERROR;
            if (isInErrorState) {
                final UserDownload actualCachedDownload = cachedDownload.get();
                // Transfer all fields except the ones we explicitly want to reset
                final UserDownload newPreferences = recreateWithNewConfig(actualCachedDownload)
                        .setStoragePath(
                                existingLocationAndPath.first,
                                existingLocationAndPath.second,
                                Optional.of(relativePathFromTitleId)
                        ).build();
                final Optional<UserDownload> returnValue = redownloadWithNewConfig(actualCachedDownload, newPreferences);
                if (returnValue.isPresent()) {
                    enable(EnableCause.USER_REDOWNLOAD, returnValue.get().getOwningAppPackageName());
                    mDownloadEventReporter.reportOperationWithCause(returnValue.get(), redownloadCause);
                }
                return returnValue;
            }
            Preconditions2.checkStateWeakly(isInErrorState, "Cannot re-download the UserDownload: %s", holder);
            return Optional.absent();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private Optional<UserDownload> deleteWithErrorCode(@Nonnull final UserDownload download, @Nonnull final MediaErrorCode errorCode) {
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key lock = mExecutorLock.lock("deleteWithErrorCode");
        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(download);

            // Presence is the only check here; a download in any state gets a replacement. The
            // DELETE_REQUESTED transition below still refuses states that have no such edge in
            // ALLOWED_STATE_TRANSITIONS.
            final boolean isInErrorState = cachedDownload.isPresent();
            Preconditions2.checkStateWeakly(isInErrorState, "Cannot re-download the UserDownload: %s", download);
            if (!isInErrorState) {
                return Optional.absent();
            }

            final UserDownload actualCachedDownload = cachedDownload.get();
            final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(actualCachedDownload.getAsin());
            final Pair<UserDownloadLocation, File> existingLocationAndPath =
                    mDownloadLocationConfig.getBestAvailableAbsolutePath(actualCachedDownload.getUserDownloadLocation(), relativePathFromTitleId);

            // Transfer all fields except the ones we explicitly want to reset
            final UserDownload newPreferences = recreateWithNewConfig(actualCachedDownload)
                    .setState(UserDownloadState.ERROR)
                    .setPersistedErrorCode(errorCode)
                    .setDrmAssetId(Optional.<String>absent())
                    .setDrmRecord(Optional.<DrmRecord>absent())
                    .setStoragePath(
                            existingLocationAndPath.first,
                            existingLocationAndPath.second,
                            Optional.of(relativePathFromTitleId)
                    ).build();
            // The replacement waits in mDownloadsPendingChange. Once the engine reports the old
            // download DELETED, it is persisted in ERROR with this code and with no DRM asset ID
            // or record.
            final Optional<UserDownload> returnValue = redownloadWithNewConfig(actualCachedDownload, newPreferences);
            if (returnValue.isPresent()) {
                mDownloadEventReporter.reportDrmRecordRemoved(actualCachedDownload, returnValue.get());
            }
            return returnValue;
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /** Puts the download associated with the old preferences in the deletion queue and queues re-download with the given preferences
     * Fails with an absent return value if the deletion transition cannot be performed for any reason.
     */
    @Nonnull
    private Optional<UserDownload> redownloadWithNewConfig(@Nonnull final UserDownload oldPreferences,
                                                           @Nonnull final UserDownload newPreferences) {
        final Optional<UserDownload> newDownload =
                attemptStateTransition(oldPreferences, UserDownloadState.DELETE_REQUESTED, Optional.<MediaErrorCode>absent());
        if (!newDownload.isPresent()) {
            // Refreshes even on failure, so the engine re-evaluates the queue.
            refreshCurrentTask();
            return Optional.absent();
        }
        final UserDownload queuedDownload = newDownload.get();
        // We wait until the current download is deleted prior to queuing up the new user download parameters
        mDownloadsPendingChange.put(queuedDownload, newPreferences);

        // This map entry is consumed in updateDownloadState when the engine reports the download
        // DELETED. Until then only the DELETE_REQUESTED copy is persisted.
        mDownloadPersistance.update(queuedDownload);
        final UserDownload returnDownload = notifyStateUpdate(queuedDownload);
        refreshCurrentTask();
        return Optional.of(returnDownload);
    }

    @Nonnull
    private UserDownload.Builder recreateWithNewConfig(@Nonnull final UserDownload oldPreferences) {
        // Resets the state to QUEUED and clears progress, URL, size, session, runtime, the error
        // code and the time metrics, then restarts the timer. Callers may override the state and
        // error code afterwards.
        return UserDownload.newBuilder(oldPreferences)
                .setState(UserDownloadState.QUEUED)
                .setPersistedErrorCode(Optional.<MediaErrorCode>absent())
                .setHasNotifiedCompletion(false)
                .setUrl(Optional.<String>absent())
                .setFileSizeBytes(0L)
                .setSessionId(Optional.<String>absent())
                .setActualRuntimeinMS(Optional.<Long>absent())
                // re-download resets all of the progress since all the previous parts will be deleted
                .resetProgressTracking()
                // re-download resets all of the time-to tracking metrics
                .resetTimeToDownloadMetrics()
                .startDownloadTimer();
    }

    /**
     * Deletes the downloadable identified by the given {@link UserDownload} for asynchronous processing.
     *
     * @param download holder of the UserDownload object which we delete.
     * @param cause the reason a caller wants to delete a download
     * @return the deleted or delete-requested {@link UserDownload}, if any
     */
    public Optional<UserDownload> delete(@Nonnull final UserDownload download, @Nonnull final DeletionCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        final ProfiledLock.Key lock = mExecutorLock.lock("delete");
        try {
            final Optional<UserDownload> userDownload = deleteLocked(download, cause);
            if (userDownload.isPresent()) {
                // The cancel is recorded by ASIN for any delete that produced a record, whether
                // synchronous or requested.
                mQueuedInSessionNotificationManager.addCancel(userDownload.get().getAsin());
                mDownloadEventReporter.reportOperationWithCause(userDownload.get(), cause);
            }
            // Runs even when nothing was deleted.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            return userDownload;
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private Optional<UserDownload> deleteLocked(@Nonnull final UserDownload download, @Nonnull final DeletionCause cause) {
        mExecutorLock.checkLocked("deleteLocked");

        final Optional<UserDownload> cachedDownload = getLatestVersion(download);
        if (!cachedDownload.isPresent()) {
            return Optional.absent();
        }

        final UserDownload actualCachedDownload = cachedDownload.get();

        // ReadyNow downloads are deleted immediately.
        if (mReadyNowFacilitator.isReadyNowDownload(actualCachedDownload)) {
            // A ReadyNow download goes straight to DELETED, and the facilitator's delete runs even
            // if that transition fails.
            final Optional<UserDownload> deletedReadyNowDownload = transitionToDeletedState(actualCachedDownload);
            mReadyNowFacilitator.delete(actualCachedDownload, cause);
            return deletedReadyNowDownload;
        }

        // This is an exact float comparison. Any received progress, however small, sends the
        // download through the asynchronous deletion queue instead.
        if (IDLE_INCOMPLETE_STATES.contains(actualCachedDownload.getState()) && actualCachedDownload.getPercentage() == 0) {
            // download is not in progress, and has not received any bytes, perform synchronous deletion
            return transitionToDeletedState(actualCachedDownload);
        }

        final Optional<UserDownload> withUpdatedState =
                attemptStateTransition(actualCachedDownload, UserDownloadState.DELETE_REQUESTED, Optional.<MediaErrorCode>absent());

        if (!withUpdatedState.isPresent()) {
            return Optional.absent();
        }

        // The download is appended to the owner's deletion queue at one past the highest position,
        // so deletions run in request order. For example, pending deletions at 0 and 3 give 4.
        int startingPosition = START_POSITION;
        final ImmutableList<UserDownload> deletionQueueSnapshot =
                mDownloadQueueManager.getDeletionQueueSnapshot(actualCachedDownload.getOwnerId());

        for (final UserDownload queuedDeletion : deletionQueueSnapshot) {
            startingPosition = Math.max(startingPosition, queuedDeletion.getQueuePosition() + 1);
        }

        // The progress reset lets the 0..100 values from the deletion engine start from zero.
        UserDownload deleteRequestedDownload = UserDownload.newBuilder(withUpdatedState.get())
                .setQueuePosition(startingPosition)
                // Set the percentage to 0 and mark the file as being not ready to watch.
                .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0)
                .build();

        mDownloadPersistance.update(deleteRequestedDownload);
        deleteRequestedDownload = notifyStateUpdate(deleteRequestedDownload);
        updateTimeToDownloadMetricsOnQueueOrderingChange();
        refreshCurrentTask();

        return Optional.of(deleteRequestedDownload);

    }

    /**
     * Deletes all metadata of a given {@link UserDownload} from persistance synchronously.
     *
     * @param download
     *            The user download to be deleted.
     * @param cause
     *            The cause for this deletion event.
     *
     * @apiNote This blocks the current thread until the record is removed. Use #delete() in all other circumstances.
     */
    void deleteSync(@Nonnull final UserDownload download, @Nonnull final DeletionCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        ListenableFuture<UserDownload> persistFuture = null;

        final ProfiledLock.Key lock = mExecutorLock.lock("deleteSync");
        try {
            // The passed copy only identifies the download; attemptStateTransition re-reads the
            // persisted one.
            final Optional<UserDownload> updatedDownload =
                    attemptStateTransition(download, UserDownloadState.DELETED, Optional.<MediaErrorCode>absent());
            if (!updatedDownload.isPresent()) {
                // Returning here skips the wait below, so persistFuture is never read while it is
                // null.
                return;
            }
            // Pause downloads while the record is removed.
            final PauseToken pauseToken = pause(PauseCause.SYNCHRONOUS_DOWNLOAD_DELETION);
            // The removal happens between pause() and resume(). The refreshCurrentTask inside
            // resume() then restarts the queue.
            persistFuture = deleteDownloadRecord(updatedDownload.get());
            notifyStateUpdate(updatedDownload.get());
            resume(pauseToken);
            mDownloadEventReporter.reportOperationWithCause(download, cause);
        } finally {
            mExecutorLock.unlock(lock);
        }

        // Waits for the persistence removal after releasing the lock taken above. An interruption
        // or a failure is only logged, and the method returns normally.
        try {
            persistFuture.get();
        } catch (final InterruptedException e) {
            DLog.warnf("DWNLD Throwing Interrupted exception when deleting download:%s", download);
        } catch (final ExecutionException e) {
            DLog.warnf("DWNLD Throwing Execution exception when deleting download:%s", download);
        }
    }

    /** Updates the download progress given the content session which will drive the update. */
    @Override
    public void updateProgress(@Nonnull final UserDownloadJob job, @Nonnull final SampleType type, @Nonnull final ContentSession session,
                               final long startPositionNanos, final long endPositionNanos) {
        if (type != SampleType.VIDEO_SAMPLE) {
            // We don't need to update download progress for samples of type other than VIDEO
            return;
        }

        final ProfiledLock.Key lock = mExecutorLock.lock("updateProgress");
        try {
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                // If this job is not in deletion or download queue, don't update download progress.
                return;
            }
            updateDownloadProgress(job.getDownload(), session, startPositionNanos, endPositionNanos);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private void updateDownloadProgress(@Nonnull final UserDownload download, @Nonnull final ContentSession session,
                                        final long startPositionNanos, final long endPositionNanos) {
        mExecutorLock.checkLocked("updateDownloadProgress");

        final Optional<UserDownload> retrievedDownload = getLatestVersion(download);

        if (!retrievedDownload.isPresent()) {
            // This is an unexpected download that arrives back to us from download execution engine
            mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.UNEXPECTED_DOWNLOAD_PROGRESS);
            return;
        }

        final UserDownload nonNullRetrievedDownload = retrievedDownload.get();

        // Progress may arrive after an eject event has occurred; in this state we should not attempt to update the download.
        if (nonNullRetrievedDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED)) &&
                !mStorageHelper.getExternalDownloadDir().isPresent()) {
            return;
        }

        // Progress is applied only in DOWNLOADING. In any other state it is a weak failure and the
        // update is ignored.
        if (nonNullRetrievedDownload.getState() != UserDownloadState.DOWNLOADING) {
            Preconditions2.failWeakly("Received unexpected progress update for download %s that is in state %s",
                    nonNullRetrievedDownload, nonNullRetrievedDownload.getState());
            return;
        }

        DLog.devf("DWNLD fragment downloaded for %s, Start time: %s nanoseconds end time %s nanoseconds",
                nonNullRetrievedDownload, startPositionNanos, endPositionNanos);

        final ContentSessionContext context = session.getContext();
        final ContentUrl contentUrl = context.getContentUrl();
        final float duration = (float) context.getDuration().getTotalSeconds();
        // get total downloaded seconds from 0, this will make downloading in random order still work
        final long downloadedTimeAfterZeroInNanos = session.getDownloadedTimeAfterPositionInNanos(0);
        // toSeconds truncates to whole seconds before the float division. For example, 1,799.9 s
        // downloaded of a 3,600 s title counts as 1,799 s, which gives 49.97%. A zero duration
        // does not throw: the float division gives Infinity, or NaN when nothing has been
        // downloaded.
        final float downloadedTimeAfterZeroInSeconds = TimeUnit.NANOSECONDS.toSeconds(downloadedTimeAfterZeroInNanos);
        final float percentage = 100.0f * downloadedTimeAfterZeroInSeconds / duration;

        // Readiness is judged from position 0, the same origin the percentage is measured from.
        final ProgressMilestone milestone = session.getReadyToWatch().canStartWatchingFromTimeInNanos(0).isReadyToWatch()
                ? ProgressMilestone.READY_TO_WATCH : ProgressMilestone.NOT_READY_TO_WATCH;

        final UserDownload updatedDownload = UserDownload.newBuilder(nonNullRetrievedDownload)
                .updateProgress(milestone, percentage)
                .setUrl(Optional.of(contentUrl.getUrl()))
                .setSessionId(contentUrl.getSessionId())
                .setActualRuntimeinMS(Optional.of(context.getDuration().getTotalMilliseconds()))
                .setFileSizeBytes(session.getTotalNeededSizeInBytes())
                .incrementExecutionActiveDurationFromLastTimeOfActivity()
                .build();

        // Reported once, on the update that first makes the download ready to watch.
        final boolean firstTimeReadyToWatch = !nonNullRetrievedDownload.isReadyToWatch() && updatedDownload.isReadyToWatch();
        if (firstTimeReadyToWatch) {
            DLog.logf("DWNLD Download just became ready to watch: %s", updatedDownload);
            mDownloadEventReporter.reportDownloadReadyToWatch(updatedDownload);
        }

        // Writes happen only in three cases: while the stored percentage is still 0, on the first
        // ready-to-watch update, and when the whole-number percentage changes. For example, 12.3
        // to 12.9 is skipped and 12.9 to 13.0 is written, so there is roughly one write per whole
        // percent. A skipped update also drops the URL, size and active-duration changes built
        // above.
        final boolean shouldUpdateOrNotifyObservers = nonNullRetrievedDownload.getPercentage() == 0 || firstTimeReadyToWatch ||
                (int) updatedDownload.getPercentage() != (int) nonNullRetrievedDownload.getPercentage();

        if (shouldUpdateOrNotifyObservers) {
            mDownloadPersistance.update(updatedDownload);
            mDownloadNotifier.notifyProgressUpdate(updatedDownload);
        }
    }

    /**
     * Given download already queued for deletion, posts deletion progress for it.
     *
     * @param progress one of 0..100 values reported by the deletion engine
     */
    @Override
    public void updateDeletionProgress(@Nonnull final UserDownloadJob job, @Nonnegative final int progress) {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateDeletionProgress");
        try {
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                // If this job is not in deletion or download queue, don't update download progress.
                return;
            }

            final Optional<UserDownload> retrievedDownload = getLatestVersion(job.getDownload());
            if (!retrievedDownload.isPresent()) {
                // The download has been deleted before reporting its deletion progress
                mDownloadEventReporter.reportOperationWithCause(job.getDownload(), InternalErrorCause.UNEXPECTED_DELETION_PROGRESS);
                return;
            }

            final UserDownload nonNullRetrievedDownload = retrievedDownload.get();
            // This is a weak check only: the progress is written even when the download is not in
            // DELETING.
            Preconditions2.checkStateWeakly(nonNullRetrievedDownload.getState() == UserDownloadState.DELETING,
                    "Received unexpected deletion progress update for download %s that is in state %s",
                    nonNullRetrievedDownload, nonNullRetrievedDownload.getState());

            // Deletion progress is stored as NOT_READY_TO_WATCH at the reported 0..100 value.
            final UserDownload updatedDownload = UserDownload.newBuilder(nonNullRetrievedDownload)
                    .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, progress)
                    .build();

            mDownloadPersistance.update(updatedDownload);
            mDownloadNotifier.notifyProgressUpdate(updatedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Update the existing downloadDisplayMessages of Download object with the given ones
     *
     * @param download holder of the UserDownload object which needs the update
     * @param messageList List of download display messages
     *
     * @return the updated download object
     */
    public Optional<UserDownload> updateDisplayMessages(@Nonnull final UserDownload download,
                                                        @Nonnull final ImmutableList<DownloadDisplayMessage> messageList) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(messageList, "displayMessages");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateDisplayMessages");
        try {
            final Optional<UserDownload> optionalUserDownload = getLatestVersion(download);

            if (!optionalUserDownload.isPresent()) {
                DLog.logf("DWNLD No download is found to update");
                return Optional.absent();
            }

            // Replaces the whole message list, and persists it without notifying observers.
            final UserDownload updatedDownload = UserDownload.newBuilder(optionalUserDownload.get())
                    .setDownloadDisplayMessages(messageList)
                    .build();
            mDownloadPersistance.update(updatedDownload);
            return Optional.of(updatedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Delete the download message associated with the given UserDownload object
     *
     * @param download holder of the UserDownload object which needs the update
     * @param location location of the download message on UI
     */
    public void deleteDisplayMessage(@Nonnull final UserDownload download, @Nonnull final DownloadDisplayMessage.MessageLocation location) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(location, "location");

        // The filter runs on the caller's copy before the lock is taken. Every message at this
        // location is dropped from the new list, and the last match found is the one passed to
        // deleteDisplayMessages. With no match the method returns without locking.
        final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages = download.getDownloadDisplayMessages();
        final ImmutableList.Builder<DownloadDisplayMessage> displayMessageBuilder = new ImmutableList.Builder<>();
        DownloadDisplayMessage deleteMessage = null;
        for (final DownloadDisplayMessage message: downloadDisplayMessages) {
            if (!message.getLocation().equals(location)) {
                displayMessageBuilder.add(message);
            } else {
                deleteMessage = message;
            }
        }
        if (deleteMessage == null) {
            return;
        }

        final ProfiledLock.Key lock = mExecutorLock.lock("deleteDisplayMessage");
        try {
            final Optional<UserDownload> optionalUserDownload = getLatestVersion(download);
            if (!optionalUserDownload.isPresent()) {
                DLog.logf("DWNLD No download is found to update");
                return;
            }

            // update the persisted message list to make it consistent with the one in memory
            final UserDownload updatedDownload = UserDownload.newBuilder(optionalUserDownload.get())
                    .setDownloadDisplayMessages(displayMessageBuilder.build())
                    .build();
            // Only the removal is persisted; observers are not notified.
            mDownloadPersistance.deleteDisplayMessages(updatedDownload, deleteMessage);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /** Notifies observers of downloads starting up or beginning deletion. */
    @Override
    public void onJobStarted(@Nonnull final UserDownloadJob job) {
        final ProfiledLock.Key lock = mExecutorLock.lock("onDownloadJobStarted");
        try {
            // Callbacks for jobs that are no longer in either queue are ignored.
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                return;
            }
            if (job.getDownloadableState() == Downloadable.DownloadableState.QUEUED) {
                final UserDownload download = job.getDownload();
                if (download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD && !mStorageHelper.getExternalDownloadDir().isPresent()) {
                    // The SD card is not available; mark the download as errored instead of starting it.
                    markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    return;
                }
                final Optional<UserDownload> updatedDownload = attemptStateTransition(download, UserDownloadState.DOWNLOADING, Optional.absent());
                if (updatedDownload.isPresent()) {
                    final UserDownload startedDownload = UserDownload.newBuilder(updatedDownload.get())
                            .incrementExecutionInactiveDurationFromLastTimeOfActivity()
                            .build();
                    // The download is marked available in the cache before it is persisted.
                    mUserDownloadAvailabilityCache.markAsAvailable(startedDownload);
                    mDownloadPersistance.update(startedDownload);
                    notifyStateUpdate(startedDownload);
                }
            } else if (job.getDownloadableState() == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
                // DELETE_IMMEDIATELY starts deletion. Other engine states are not handled here.
                final Optional<UserDownload> updatedDownload = attemptStateTransition(job.getDownload(), UserDownloadState.DELETING, Optional.absent());
                if (updatedDownload.isPresent()) {
                    mDownloadPersistance.update(updatedDownload.get());
                    notifyStateUpdate(updatedDownload.get());
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Maps the {@link Downloadable} state and error code to the {@link UserDownload}'s state and error code.  Also updates the download through
     * persistence and notifies observers of an update to the {@link UserDownload}'s state.
     */
    @Override
    public void updateState(@Nonnull final UserDownloadJob job,
                            @Nonnull final Downloadable.DownloadableState previousState,
                            @Nonnull final Optional<MediaErrorCode> errorCode) {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateState");
        try {
            if (!mDownloadQueueManager.isJobInQueue(job)) {
                return;
            }
            updateDownloadState(job.getDownload(), previousState, errorCode);
        } finally {
            // Refreshes in finally, before unlocking. The engine re-evaluates the queue after
            // every report, including ignored ones and ones that threw.
            refreshCurrentTask();
            mExecutorLock.unlock(lock);
        }
    }

    private void updateDownloadState(@Nonnull final UserDownload oldDownload,
                                     @Nonnull final Downloadable.DownloadableState previousDownloadableState,
                                     @Nonnull Optional<MediaErrorCode> errorCode) {
        mExecutorLock.checkLocked("updateDownloadState");

        // Checks the engine's copy, not the persisted one. If that copy carries MEDIA_EJECTED and
        // the card is still absent, the report is dropped.
        if (oldDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED)) && !mStorageHelper.getExternalDownloadDir().isPresent()) {
            // The SD card was ejected; do not update the state of a download that cannot be reached.
            return;
        }

        final boolean downloadDeleted = previousDownloadableState == Downloadable.DownloadableState.DELETED;

        // A pending replacement applies only when the engine reports DELETED. Any other report
        // leaves the map entry in place.
        final UserDownload downloadPendingChange = mDownloadsPendingChange.get(oldDownload);
        final boolean deletedDueToPendingNewConfig = downloadDeleted && downloadPendingChange != null;

        final UserDownloadState desiredState;
        // The replacement is persisted and published first. The old download is then moved to the
        // replacement's state and error code by the branches below.
        if (deletedDueToPendingNewConfig) {
            mDownloadsPendingChange.remove(oldDownload);
            mDownloadPersistance.update(downloadPendingChange);
            desiredState = downloadPendingChange.getState();
            errorCode = downloadPendingChange.getErrorCode();

            notifyStateUpdate(downloadPendingChange);
        } else {
            desiredState = DOWNLOADABLE_STATE_TRANSITIONS.get(previousDownloadableState);
        }
        Optional<UserDownload> newDownload;
        if (desiredState == UserDownloadState.ERROR) {
            // A missing code is a weak failure, and DOWNLOAD_UNKNOWN_ERROR is used instead.
            Preconditions2.checkStateWeakly(errorCode.isPresent(), "Download has hit an error without explicit error code: %s",
                    oldDownload);
            // DOWNLOAD_NOT_OWNED is first handled by deletion or by a rights release. Only when
            // that yields nothing does a plain ERROR transition follow.
            newDownload = handleLicenseError(oldDownload, errorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR));
            if (!newDownload.isPresent()) {
                newDownload = attemptStateTransition(oldDownload, UserDownloadState.ERROR,
                        Optional.of(errorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR)));
            }

        } else if (desiredState == UserDownloadState.DOWNLOADED) {
            final Optional<UserDownload> latestVersion = getLatestVersion(oldDownload);
            if (latestVersion.isPresent()) {
                final UserDownload userDownload = latestVersion.get();
                final DownloadExecutionErrorCode drmErrorCode = UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(userDownload);

                Optional<MediaErrorCode> mediaErrorCode = Optional.absent();
                // Three checks run in order, and the first hit wins: not ready to watch, missing
                // license refresh prerequisites, and an error on the stored DRM record. Any of
                // them sends the download to ERROR with that code instead of DOWNLOADED.
                if (!userDownload.isReadyToWatch()) {
                    mediaErrorCode = Optional.<MediaErrorCode>of(DownloadExecutionErrorCode.NOT_READY_TO_WATCH);
                } else if (drmErrorCode != null) {
                    mediaErrorCode = Optional.<MediaErrorCode>of(drmErrorCode);
                } else if (userDownload.getDrmRecord().get().getErrorCode() != null) {
                    mediaErrorCode = Optional.of(userDownload.getDrmRecord().get().getErrorCode());
                }
                newDownload = attemptStateTransition(userDownload,
                        mediaErrorCode.isPresent() ? UserDownloadState.ERROR : desiredState,
                        mediaErrorCode);
            } else {
                newDownload = Optional.absent();
            }
        } else if (IDLE_INCOMPLETE_STATES.contains(desiredState)) {
            // Move the download to the proper idle state for the current pause status.
            newDownload = attemptTransitionToIdleState(oldDownload);
        } else {
            newDownload = attemptStateTransition(oldDownload, desiredState, Optional.<MediaErrorCode>absent());
        }

        // Absent means there is no change to persist or publish.
        if (!newDownload.isPresent()) {
            return;
        }

        final UserDownload finalDownload = newDownload.get();
        if (finalDownload.getState() == UserDownloadState.DELETED) {
            // Remove the download record, then retry downloads that failed for lack of space.
            deleteDownloadRecord(finalDownload);
            // The record is removed first, then disk-full retries are considered using the size of
            // the deleted download.
            retryDiskFullErrorsIfNeeded(oldDownload);
        } else {
            mDownloadPersistance.update(finalDownload);
        }
        notifyStateUpdate(finalDownload);
    }

    /**
     * Marshall the failed writes back to the download queue if space was freed after a deletion.
     */
    private void retryDiskFullErrorsIfNeeded(@Nonnull final UserDownload cachedDownload) {
        final ProfiledLock.Key lock = mExecutorLock.lock("retryDiskFullErrorsIfNeeded");
        try {
            // Retries wait until the deletion queue is empty, so they run once after a batch of
            // deletions.
            if (mDownloadQueueManager.getNextDeletion().isPresent()) {
                // One more deletion to process
                return;
            }
            // Deleting a download with no bytes frees nothing, so nothing is retried.
            if (cachedDownload.getFileSizeBytes() == 0) {
                // Deletion of an empty download
                return;
            }
            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                // ImmutableSet.contains(null) is false, so downloads without an error code never
                // match.
                if (userDownload.getState() == UserDownloadState.ERROR && DISK_FULL_ERRORS.contains(userDownload.getErrorCode().orNull())) {
                    retryIfPossible(userDownload);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Attempts to move an errored download back to the idle state matching the current pause status,
     * switching it to the preferred download location if applicable.
     *
     * @param download
     *            An object representing a valid downloaded download.
     * @return the {@link UserDownload} that was retried, or absent.
     */
    private Optional<UserDownload> retryIfPossible(@Nonnull final UserDownload download) {
        final Optional<UserDownload> cachedDownload = getLatestVersion(download);
        if (!cachedDownload.isPresent() || cachedDownload.get().getState() != UserDownloadState.ERROR) {
            // Caller is responsible for calling getLatestVersion() and checking the state
            Preconditions2.failWeakly("Cannot retry a download that is not errored: %s", download);
            return Optional.absent();
        }

        final UserDownload actualCachedDownload = cachedDownload.get();
        if (actualCachedDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED)) &&
                !mStorageHelper.getExternalDownloadDir().isPresent()) {
            // Avoid retrying on an unmounted card.
            return Optional.absent();
        }
        // Moves to QUEUED, WAITING or PAUSED according to the enable flag and pause tokens.
        // Returns absent when no move was needed or allowed.
        final Optional<UserDownload> newDownload = attemptTransitionToIdleState(actualCachedDownload);
        if (!newDownload.isPresent()) {
            return Optional.absent();
        }

        // Switches to the preferred storage location if the download qualifies; otherwise keeps
        // the idle copy.
        final UserDownload idleDownload = switchDownloadLocationIfApplicable(newDownload.get()).or(newDownload.get());
        // A retry that gets this far resets the consecutive retry count.
        final UserDownload updatedDownload = UserDownload.newBuilder(idleDownload)
                .resetCurrentConsecutiveRetryAttempt().build();

        mDownloadPersistance.update(updatedDownload);
        final UserDownload returnedDownload = notifyStateUpdate(updatedDownload);
        refreshCurrentTask();

        return Optional.of(returnedDownload);
    }

    /* Removes the download record from persistence and releases its rights. */
    private ListenableFuture<UserDownload> deleteDownloadRecord(@Nonnull final UserDownload download) {
        ListenableFuture<UserDownload> returnValue;

        final ProfiledLock.Key lock = mExecutorLock.lock("deleteDownloadRecord");
        try {
            mUserDownloadAvailabilityCache.markAsUnavailable(download);

            // The snapshot is taken before the remove, so the rights release still sees the
            // deleted download among all downloads.
            final ImmutableSet<UserDownload> downloadsBeforeRemove = mDownloadPersistance.getAllDownloads();
            final Runnable releaseRights = new Runnable() {
                @Override
                public void run() {
                    // Before media initialization this blocks the release thread until
                    // mUserDownloadLicenseHelper has been assigned. Afterwards the latch is
                    // already complete and the call returns at once.
                    mInitializationLatchMedia.waitOnInitializationUninterruptibly();
                    mUserDownloadLicenseHelper.releaseRights(download, downloadsBeforeRemove, LicenseOperationCause.LICENSE_REMOVED_DOWNLOAD_DELETED,
                            RightsOperationCause.RIGHTS_RELEASED_DOWNLOAD_DELETED);
                }
            };
            // Before initializeWithMediaComponents the release is deferred to a one-thread
            // executor. Afterwards a direct executor runs it right here, still under the executor
            // lock.
            mReleaseRightsExecutor.execute(releaseRights);
            // The returned future completes when persistence has removed the record. Only
            // deleteSync waits on it.
            returnValue = mDownloadPersistance.remove(download);
            //check that client was AIV or PVVR to proceed with AppUidManager operation
            if (mAppUidManager.isAIVPackage(download.getOwningAppPackageName()) ||
                    AppUidManager.isPVVRPackage(download.getOwningAppPackageName())) {
                // Counts the current user's queued downloads owned by the same app, whoever owned
                // the deleted download.
                final Collection<UserDownload> downloadsFromAivUsers = Collections2.filter(
                        mDownloadQueueManager.getDownloadQueueSnapshot(mIdentity.getHouseholdInfo().getCurrentUser()),
                        UserDownloadFilter.newOwningAppFilter(download.getOwningAppPackageName()));
                // Re-enable downloads for the app once its download queue is empty.
                if (downloadsFromAivUsers.isEmpty()) {
                    enable(EnableCause.USER_DOWNLOAD_QUEUE_EMPTY, download.getOwningAppPackageName());
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }

        return returnValue;
    }

    /**
     * Pauses downloads while the external storage state is unknown.
     */
    private void onExternalStorageStateUnknown() {
        final ProfiledLock.Key lock = mExecutorLock.lock("onExternalStorageUnavailable");
        try {
            DLog.logf("DWNLD External storage state unknown during initialization");

            // At most one unknown-state token is held; repeated calls only report availability
            // again.
            if (!mStorageStateUnknownPauseToken.isPresent()) {
                mStorageStateUnknownPauseToken = Optional.of(pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
            }

            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Updates all active user downloads that may be affected by the SD card's general unavailability.
     */
    private void onExternalStorageUnavailable() {
        // File checks run before the lock is taken. The key set is empty when no external storage
        // path exists.
        final ImmutableSet<String> downloadKeysPendingProcessing = getAllAvailableDownloadKeys();

        final ProfiledLock.Key lock = mExecutorLock.lock("onExternalStorageUnavailable");
        try {
            updateDownloadsWithPreferredDownloadLocation();

            final ImmutableSet.Builder<UserDownload> notifyBuilder = ImmutableSet.builder();
            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                // Only SD card downloads with progress are affected. Ones still downloading go to
                // ERROR with MEDIA_EJECTED, and the rest are announced as availability changes.
                if (userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD && userDownload.getPercentage() > 0) {
                    if (DownloadQueueFactory.DOWNLOAD_STATES.contains(userDownload.getState())) {
                        // The SD card was removed while this download was in progress.
                        markAsErrored(userDownload, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    } else {
                        DLog.logf("DWNLD Download availability is changed due to external storage change: %s", userDownload);
                        notifyBuilder.add(userDownload);
                    }
                }
            }

            // The cache is rebuilt before the unknown-state token is resumed, so the refresh
            // inside resume() sees current availability.
            mUserDownloadAvailabilityCache.updateAllDownloads(mDownloadPersistance.getAllDownloads(), downloadKeysPendingProcessing);
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();

            mDownloadNotifier.notifyDownloadAvailabilityChanged(notifyBuilder.build());
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Updates all active user downloads that may be affected by the SD card's general availability.
     */
    private void onExternalStorageAvailable() {
        final ImmutableSet<String> downloadKeysPendingProcessing = getAllAvailableDownloadKeys();

        final ProfiledLock.Key lock = mExecutorLock.lock("onExternalStorageAvailable");
        try {
            updateDownloadsWithPreferredDownloadLocation();

            final ImmutableSet.Builder<UserDownload> notifyBuilder = ImmutableSet.builder();
            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                boolean fileExists = false;
                // A file counts as present only for an SD card download whose key was found on
                // disk before the lock was taken.
                if (userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD) {
                    if (downloadKeysPendingProcessing.contains(userDownload.getOpaqueDownloadKey())) {
                        fileExists = true;
                    }
                }

                // An SD card download with progress whose file is missing is marked ejected if it
                // is still downloading. Every download without a file is then skipped.
                if (!fileExists) {
                    if (userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD && userDownload.getPercentage() > 0) {
                        if (DownloadQueueFactory.DOWNLOAD_STATES.contains(userDownload.getState())) {
                            markAsErrored(userDownload, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                        }
                    }
                    continue;
                }

                // When the file is found, completed downloads are announced. Downloads errored by
                // an earlier eject go back to an idle state.
                if (userDownload.getState() == UserDownloadState.DOWNLOADED) {
                    DLog.logf("DWNLD Download availability is changed due to external storage change: %s", userDownload);
                    notifyBuilder.add(userDownload);
                } else if (userDownload.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))) {
                    final Optional<UserDownload> newDownload = attemptTransitionToIdleState(userDownload);
                    if (!newDownload.isPresent()) {
                        Preconditions2.checkStateWeakly(newDownload.isPresent(),
                                "Did not receive a valid download after state transition for download : %s",
                                userDownload);
                        continue;
                    }
                    mDownloadPersistance.update(newDownload.get());
                    notifyStateUpdate(newDownload.get());
                }
            }

            mUserDownloadAvailabilityCache.updateAllDownloads(mDownloadPersistance.getAllDownloads(), downloadKeysPendingProcessing);
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();

            mDownloadNotifier.notifyDownloadAvailabilityChanged(notifyBuilder.build());
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private void reportSDCardAvailability() {
        mExecutorLock.checkLocked("reportSDCardAvailability");

        // Counters are updated only on devices with a card slot and at least one SD card download
        // with progress. Writable is tested before mounted, so a read-only card is the only case
        // that reports each download.
        if (!mStorageHelper.isSDCardSlotPresent()) {
            return;
        }

        class SDCardDownloadFilter extends UserDownloadFilter {

            @Override
            public boolean apply(@Nonnull final UserDownload input) {
                return input.getUserDownloadLocation() == UserDownloadLocation.SD_CARD &&
                        input.getPercentage() > 0;
            }
        }
        final ImmutableSet<UserDownload> allSdCardDownloads = mDownloadPersistance.getAllDownloads(new SDCardDownloadFilter());
        if (allSdCardDownloads.isEmpty()) {
            return;
        }

        if (!mStorageHelper.isExternalStorageStateKnown()) {
            Profiler.incrementCounter("Download:SDCardState:NotKnown");
        } else if (mStorageHelper.getExternalStoragePathIfWritable().isPresent()) {
            Profiler.incrementCounter("Download:SDCardState:Writable");
        } else if (mStorageHelper.getExternalStoragePath().isPresent()) {
            Profiler.incrementCounter("Download:SDCardState:ReadOnly");
            for (final UserDownload userDownload : allSdCardDownloads) {
                mDownloadEventReporter.reportOperationWithCause(userDownload, InternalErrorCause.SD_CARD_READ_ONLY);
            }
        } else {
            Profiler.incrementCounter("Download:SDCardState:NotMounted");
        }
    }

    /**
     * Attempts to perform the requested state transition if allowed. A transition to the same state is a no-op, except for a transition
     * into the error state with one of the {@link #ALLOWED_ERROR_CODE_OVERRIDES} error codes.
     *
     * @param downloadToUpdate {@link UserDownload} which we hope to update the state for.
     * @param targetState end {@link UserDownloadState} we hope to transition {@link UserDownload} to.
     * @param mediaErrorCode {@link MediaErrorCode} should be included ONLY during an update to an error state.
     * @return Updated UserDownload object if the state transition was allowed (or there was an overriding different error code), Absent otherwise
     */
    @Nonnull
    private Optional<UserDownload> attemptStateTransition(@Nonnull final UserDownload downloadToUpdate,
                                                          @Nonnull final UserDownloadState targetState,
                                                          @Nonnull final Optional<MediaErrorCode> mediaErrorCode) {
        Preconditions.checkNotNull(downloadToUpdate, "downloadToUpdate");
        Preconditions.checkNotNull(targetState, "targetState");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");

        final boolean entersErrorState = targetState == UserDownloadState.ERROR;
        final boolean goodErrorCodeUsage = entersErrorState == mediaErrorCode.isPresent();
        // This check is strict, unlike the weak checks elsewhere. An ERROR target without a code,
        // or any other target with a code, throws IllegalStateException. For example, ERROR with
        // MEDIA_EJECTED passes, while QUEUED with MEDIA_EJECTED throws.
        Preconditions.checkState(goodErrorCodeUsage, "%s transition must%s include explicit error code",
                entersErrorState ? "Error state" : "Non-error state",
                entersErrorState ? "" : " not");

        /*
         * Fetch the latest version to make sure nothing has changed underneath us as we're trying to
         * perform the state transition.
         */
        final Optional<UserDownload> optionalCachedDownload = getLatestVersion(downloadToUpdate);
        if (!optionalCachedDownload.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to %s for %s because it isn't in memory anymore", downloadToUpdate.getState(),
                    targetState, downloadToUpdate);
            mDownloadEventReporter.reportOperationWithCause(downloadToUpdate, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }
        final UserDownload actualDownloadToUpdate = optionalCachedDownload.get();
        final UserDownloadState currentState = actualDownloadToUpdate.getState();

        /* Transitions to the same state are no-ops unless they override the error code. */
        final boolean reflexiveTransition = entersErrorState &&
                currentState == targetState &&
                ALLOWED_ERROR_CODE_OVERRIDES.contains(mediaErrorCode.orNull());
        // A same-state request returns the current record, present and unchanged, so callers
        // persist and notify it as if a transition had happened. Only ERROR to ERROR with a code
        // in ALLOWED_ERROR_CODE_OVERRIDES goes on past this point, and then the new code replaces
        // the old one.
        if (currentState == targetState && !reflexiveTransition) {
            DLog.warnf("DWNLD Cannot perform reflexive state transition for %s (%s%s --> %s%s)", actualDownloadToUpdate, currentState,
                    actualDownloadToUpdate.getErrorCode().isPresent() ? String.format(" (%s)", actualDownloadToUpdate.getErrorCode().get()) : "",
                    targetState, mediaErrorCode.isPresent() ? String.format(" (%s)", mediaErrorCode.get()) : "");
            return optionalCachedDownload;
        }

        final boolean allowedStateTransition =
                ALLOWED_STATE_TRANSITIONS.containsEntry(currentState, targetState) || reflexiveTransition;

        Preconditions2.checkStateWeakly(allowedStateTransition,
                "Cannot perform illegal state transition for %s from %s to %s",
                actualDownloadToUpdate, currentState, targetState);

        if (!allowedStateTransition) {
            mDownloadEventReporter.reportOperationWithCause(actualDownloadToUpdate, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }

        final UserDownload.Builder downloadUpdateBuilder = UserDownload.newBuilder(actualDownloadToUpdate).setState(targetState);

        // The error code is kept on moves into WORK_NEEDED_STATES, so a later retry can still see
        // it. Any other non-error target clears it.
        if (targetState == UserDownloadState.ERROR) {
            downloadUpdateBuilder.setPersistedErrorCode(mediaErrorCode);
        } else if (!UserDownloadState.WORK_NEEDED_STATES.contains(targetState)) {
            // No need to keep the error code if no longer retrying anymore
            downloadUpdateBuilder.setPersistedErrorCode(Optional.<MediaErrorCode>absent());
        }

        // Mark download as ready to watch and 100% download when successfully downloaded.
        if (targetState == UserDownloadState.DOWNLOADED) {
            downloadUpdateBuilder.updateProgress(ProgressMilestone.COMPLETED, 100f);
        }

        // Track the error in the error KPI metrics.
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent()) {
            downloadUpdateBuilder.setErrorKPIMetrics(ErrorKPIMetricsTransitions.processError(actualDownloadToUpdate.getErrorKPIMetrics(),
                    actualDownloadToUpdate.getFurthestMilestone(), mediaErrorCode.get()));
        }

        // Codes in RETRY_COUNTER_NOT_INCREMENTED leave the consecutive retry count unchanged.
        // Every transition that does not increment the count clears the last retry time, including
        // a move into ERROR with one of those codes.
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent() && !RETRY_COUNTER_NOT_INCREMENTED.contains(mediaErrorCode.get())) {
            downloadUpdateBuilder
                    .setLastRetryTimeMillis(Optional.of(System.currentTimeMillis()))
                    .incrementCurrentConsecutiveRetryAttempt();
        } else {
            // Clear the last retry time for all other transitions
            downloadUpdateBuilder.setLastRetryTimeMillis(Optional.<Long>absent());
        }

        // Time spent in DOWNLOADING counts as active, and time before entering it counts as
        // inactive. Without a previous activity timestamp nothing is added in either case.
        if (currentState == UserDownloadState.DOWNLOADING) {
            if (actualDownloadToUpdate.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                downloadUpdateBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DOWNLOADING) {
            if (actualDownloadToUpdate.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                downloadUpdateBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
            }
        }

        // The download timer runs from leaving QUEUEING for an idle state until DOWNLOADING ends
        // in DOWNLOADED.
        if (currentState == UserDownloadState.QUEUEING) {
            if (IDLE_INCOMPLETE_STATES.contains(targetState)) {
                downloadUpdateBuilder.startDownloadTimer();
            }
        } else if (currentState == UserDownloadState.DOWNLOADING) {
            if (targetState == UserDownloadState.DOWNLOADED) {
                downloadUpdateBuilder.stopDownloadTimer();
            }
        }

        if (currentState == UserDownloadState.DELETING) {
            if (actualDownloadToUpdate.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                downloadUpdateBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DELETING) {
            if (actualDownloadToUpdate.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                downloadUpdateBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
            }
        }

        if (targetState == UserDownloadState.DELETE_REQUESTED) {
            // Reset the time-to metrics when a deletion is requested.
            downloadUpdateBuilder.resetTimeToDownloadMetrics();
            // Deleting a completed download times the deletion itself. The metrics were just
            // reset, and the timer restarts here and stops when DELETING reaches DELETED.
            if (currentState == UserDownloadState.DOWNLOADED) {
                downloadUpdateBuilder.startDownloadTimer();
            }
        } else if (targetState == UserDownloadState.DELETED) {
            // Only a deletion that went through DELETING has a running timer to stop. A direct
            // move to DELETED from any other state discards the metrics instead.
            if (currentState == UserDownloadState.DELETING) {
                downloadUpdateBuilder.stopDownloadTimer();
            } else {
                /*
                 * Deleting an already errored/paused download, just clean the times.
                 */
                downloadUpdateBuilder.resetTimeToDownloadMetrics();
            }
        }

        final UserDownload updatedDownload = downloadUpdateBuilder.build();

        final String transitionMessage;
        if (mediaErrorCode.isPresent()) {
            transitionMessage = String.format("%s (%s)", targetState, mediaErrorCode);
        } else {
            transitionMessage = String.valueOf(targetState);
        }
        DLog.logf("DWNLD Transitioning download %s from state %s to %s", actualDownloadToUpdate, currentState, transitionMessage);
        QALog.newQALog(QALog.QAEvent.DOWNLOAD_STATE_TRANSITION)
                .addMetric(QALog.QAMetric.OLD_STATE, currentState)
                .addMetric(QALog.QAMetric.NEW_STATE, targetState)
                .addMetric(QALog.QAMetric.TITLE_ID, actualDownloadToUpdate.getAsin())
                .send();
        mDownloadEventReporter.reportDownloadStateTransition(actualDownloadToUpdate, updatedDownload);

        // A second builder is used so that reportDownloadStateTransition above sees the
        // time-to-download and error KPI metrics before the resets below. Moving these resets into
        // the first builder would change what that event reports.
        final UserDownload.Builder updatedDownloadBuilder = UserDownload.newBuilder(updatedDownload);

        // The metrics reset only on the first completion. A download whose furthest milestone was
        // already COMPLETED keeps them.
        if (actualDownloadToUpdate.getFurthestMilestone() != ProgressMilestone.COMPLETED &&
                targetState == UserDownloadState.DOWNLOADED) {
            updatedDownloadBuilder.resetTimeToDownloadMetrics();
        }

        if (ErrorKPIMetricsTransitions.shouldEndErrorKPITracking(actualDownloadToUpdate, targetState)) {
            updatedDownloadBuilder.resetErrorKPIMetrics();
        }

        // Nothing is persisted or published here. Every caller must hand the result to
        // mDownloadPersistance.update and notifyStateUpdate itself, or to deleteDownloadRecord for
        // DELETED.
        return Optional.of(updatedDownloadBuilder.build());
    }

    private void updateTimeToDownloadMetricsOnQueueOrderingChange() {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateTimeToDownloadMetricsOnQueueOrderingChange");
        try {
            // Uses the current user's queue, not the owner of whatever change triggered the call.
            final Optional<User> user = mIdentity.getHouseholdInfo().getCurrentUser();
            final ImmutableList<UserDownload> downloadQueueSnapshot = mDownloadQueueManager.getDownloadQueueSnapshot(user);

            if (downloadQueueSnapshot.isEmpty()) {
                return;
            }

            UserDownload activeDownload = downloadQueueSnapshot.get(0);

            // The head of the queue keeps accruing queued time if it has a queued timestamp.
            // Otherwise, while its app is disabled, the gap counts as disabled time.
            if (activeDownload.getTimeToDownloadMetrics().getLastQueuedTimestampMs().isPresent()) {
                activeDownload = UserDownload.newBuilder(activeDownload)
                        .incrementQueuedTime().build();
                mDownloadPersistance.update(activeDownload);
            } else if (!mDownloadEnabledStatus.isDownloadEnabled(activeDownload.getOwningAppPackageName())) {
                activeDownload = UserDownload.newBuilder(activeDownload)
                        .incrementExecutionDisabledDurationFromLastTimeOfActivity().build();
                mDownloadPersistance.update(activeDownload);
            }

            // Start from the second download if download at index 0 continues to download
            for (int startIndex = 1; startIndex < downloadQueueSnapshot.size(); ++startIndex) {
                UserDownload queuedDownload = downloadQueueSnapshot.get(startIndex);
                // Each item behind the head that is not yet timing queued time has the gap charged
                // to active, disabled or inactive time. It then starts the queued clock.
                if (!queuedDownload.getTimeToDownloadMetrics().getLastQueuedTimestampMs().isPresent()) {
                    final UserDownload.Builder queuedDownloadBuilder = UserDownload.newBuilder(queuedDownload);
                    if (queuedDownload.getState() == UserDownloadState.DOWNLOADING) {
                        queuedDownloadBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
                    } else if (!mDownloadEnabledStatus.isDownloadEnabled(queuedDownload.getOwningAppPackageName())) {
                        queuedDownloadBuilder.incrementExecutionDisabledDurationFromLastTimeOfActivity();
                    } else {
                        queuedDownloadBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
                    }

                    queuedDownload = queuedDownloadBuilder.setLastQueuedTime().build();
                    mDownloadPersistance.update(queuedDownload);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Marks the given UserDownload object as an errored download, deleting it first if the configuration requires it for the given error code.
     *
     * @param download
     *            Object representing the download to be marked as an error.
     * @param errorCode
     *            The corresponding error associated with this downloaded title.
     * @param cause
     *            The cause to annotate this "mark errored" operation.
     */
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload download,
                                                @Nonnull final MediaErrorCode errorCode,
                                                @Nonnull final MarkAsErroredCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");

        final ProfiledLock.Key lock = mExecutorLock.lock("markAsErrored");
        try {
            final Optional<UserDownload> userDownload;
            final ImmutableSet<String> drmErrorsNecessitatingDelete = mConfig.getMarkErroredMustDeleteDownload();

            // The code is matched by getName() against the configured list. Listed codes delete
            // the download and re-create it in ERROR; other codes just mark it.
            if (drmErrorsNecessitatingDelete.contains(errorCode.getName())) {
                userDownload = deleteWithErrorCode(download, errorCode);
            } else {
                userDownload = markWithErrorCode(download, errorCode);
            }

            if (userDownload.isPresent()) {
                // Reported with the caller's copy, and only when something changed.
                mDownloadEventReporter.reportOperationWithCause(download, cause);
            }
            return userDownload;
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Transitions the download to the error state with the given error code, unless it is already errored with the same code.
     */
    private Optional<UserDownload> markWithErrorCode(@Nonnull final UserDownload download, @Nonnull final MediaErrorCode errorCode) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "mediaErrorCode");

        final ProfiledLock.Key lock = mExecutorLock.lock("markWithErrorCode");
        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(download);
            // Returns absent when the download is gone, or when it already carries this exact code
            // (compared by reference), so repeated marks are not reported again.
            if (!cachedDownload.isPresent()) {
                DLog.logf("DWNLD Not marking download : %s as errored since it's not present", download);
                return Optional.absent();
            } else if (errorCode == cachedDownload.get().getErrorCode().orNull()) {
                DLog.logf("DWNLD Not marking download : %s as errored since it's already errored with the same code (%s)", download, errorCode);
                return Optional.absent();
            }
            final UserDownload actualCachedDownload = cachedDownload.get();

            final Optional<UserDownload> newDownload = attemptStateTransition(actualCachedDownload, UserDownloadState.ERROR, Optional.of(errorCode));
            final boolean downloadTransitioned = newDownload.isPresent();

            Preconditions2.checkStateWeakly(downloadTransitioned,
                    "Did not receive a valid download after state transition for download : %s",
                    cachedDownload.get());
            if (!downloadTransitioned) {
                return Optional.absent();
            }
            final UserDownload updatedDownload = newDownload.get();

            DLog.logf("DWNLD Marked following download as errored download: %s, errorCode: %s, previous download status: %s",
                    updatedDownload, errorCode, download.getState());
            mDownloadPersistance.update(updatedDownload);
            final UserDownload returnedDownload = notifyStateUpdate(updatedDownload);
            refreshCurrentTask();
            return Optional.of(returnedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Reports availability baseline metrics for all completed downloads and their error code (if present) via the
     * UserDownloadEventReporter, and starts a new error KPI baseline for them. Runs only if forced or the baseline TTL has expired.
     *
     * @param forceNewBaseline true to run the baseline even if the TTL has not expired
     */
    public void performAvailabilityBaseline(final boolean forceNewBaseline) {
        mInitializationLatchMedia.checkInitialized();

        final ProfiledLock.Key lock = mExecutorLock.lock("performAvailabilityBaseline");
        try {
            final TtlConfig ttlConfig = mConfig.getAvailabilityBaselineTtlConfig();
            if (forceNewBaseline || ttlConfig.isExpired()) {
                DLog.logf("DWNLD performAvailabilityBaseline: running; force=%b, ttl=%s", forceNewBaseline, ttlConfig);
            } else {
                DLog.logf("DWNLD performAvailabilityBaseline: ignoring request; force=%b, ttl=%s", forceNewBaseline, ttlConfig);
                return;
            }

            for (final UserDownload userDownload : ImmutableList.copyOf(Iterables.filter(mDownloadPersistance.getAllDownloads(), UserDownloadFilter.newFurthestMilestoneFilter(ProgressMilestone.COMPLETED)))) {
                mDownloadEventReporter.reportPassiveAvailabilityBaselineMetrics(userDownload, userDownload.getPersistedErrorCode(), ttlConfig.getLastUpdatedMillis());
                // Reset the error tracker.
                UserDownload.ErrorKPIMetrics errorKPIMetrics =
                        ErrorKPIMetricsTransitions.startNewBaseline(userDownload.getErrorKPIMetrics());
                if (userDownload.getPersistedErrorCode().isPresent()) {
                    // A pre-existing error is recorded into the new baseline.
                    errorKPIMetrics = ErrorKPIMetricsTransitions.processError(errorKPIMetrics,
                            userDownload.getFurthestMilestone(), userDownload.getPersistedErrorCode().get());
                }
                final UserDownload updatedDownload = UserDownload.newBuilder(userDownload).setErrorKPIMetrics(errorKPIMetrics).build();
                mDownloadPersistance.update(updatedDownload);
            }
            // The TTL restarts only after every download has been processed. An exception midway
            // leaves it expired, so the next call runs again.
            ttlConfig.setLastUpdatedToNow();
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Checks if this UserDownload has a valid license for playback and syncs its license state with the DRM store.
     * Returns whether the license state changed.
     *
     * @param userDownload which we want to obtain the license state
     * @param licenseOperationCause the cause that explains in what context we're requesting the license
     * @throws LicenseQueryException If the license state cannot be queried
     */
    @Nonnull
    public boolean syncLicenseState(@Nonnull final UserDownload userDownload, @Nonnull final LicenseOperationCause licenseOperationCause)
            throws LicenseQueryException {
        mInitializationLatchMedia.checkInitialized();

        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(licenseOperationCause, "cause");

        final UserDownload nonNullCachedDownload;

        final ProfiledLock.Key lock = mExecutorLock.lock("syncLicenseState");
        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(userDownload);
            if (!cachedDownload.isPresent()) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - download not found. Download: %s",
                        licenseOperationCause, userDownload);
                return false;
            }
            nonNullCachedDownload = cachedDownload.get();
            // Only ready-to-watch downloads have a license state to sync.
            if (!nonNullCachedDownload.isReadyToWatch()) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - not ready to watch. Download: %s",
                        licenseOperationCause, userDownload);
                return false;
            }

            // Missing refresh prerequisites mark the download errored. The result is true only
            // when its error code actually changed.
            final DownloadExecutionErrorCode errorCode = UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(nonNullCachedDownload);
            if (errorCode != null) {
                final UserDownload cachedDownload2 =
                        markAsErrored(nonNullCachedDownload, errorCode, MarkAsErroredCause.APP_MARK_ERRORED_SYNC_WITH_DRM_STORE).orNull();
                if (cachedDownload2 == null || Objects.equal(cachedDownload2.getErrorCode(), nonNullCachedDownload.getErrorCode())) {
                    return false;
                }
                mDownloadEventReporter.reportOperationWithCause(cachedDownload2, licenseOperationCause);
                return true;
            }
        } finally {
            mExecutorLock.unlock(lock);
        }

        DLog.logf("DWNLD syncLicenseState(%s) syncing with DRM store. Download: %s", licenseOperationCause, nonNullCachedDownload);
        // The DRM store is queried with the lock released; checkNotLocked fails if the caller
        // holds it.
        mExecutorLock.checkNotLocked("UserDownloadLicenseHelper#getLicenseState()");
        mUserDownloadLicenseHelper.getLicenseState(nonNullCachedDownload.getDrmAssetId().get());

        final ProfiledLock.Key lock2 = mExecutorLock.lock("syncLicenseState-report");
        try {
            final UserDownload cachedDownload3 = getLatestVersion(userDownload).orNull();
            if (cachedDownload3 == null) {
                return false;
            }
            // Compares the DRM record read before the query with the one persisted after it. Any
            // record update persisted in between counts as a change; no change type means false.
            final DrmRecordChangeType changeType =
                    DrmRecordChangeType.determineChangeType(nonNullCachedDownload.getDrmRecord().orNull(), cachedDownload3.getDrmRecord().orNull());
            if (changeType == null) {
                return false;
            }
            mDownloadEventReporter.reportOperationWithCause(cachedDownload3, licenseOperationCause);
        } finally {
            mExecutorLock.unlock(lock2);
        }
        return true;
    }

    /**
     * Adds or overrides an association between the given download asset ID and the given {@link DrmRecord}.
     *
     * @param drmAssetId
     *            The download asset ID.
     * @param newDrmRecord
     *            The {@link DrmRecord} to associate with the given download asset ID. This must be a newly-created object.
     */
    public void upsertToDrmPersistence(@Nonnull final String drmAssetId, @Nonnull final DrmRecord newDrmRecord) {
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");

        final ProfiledLock.Key lock = mExecutorLock.lock("upsertToDrmPersistence");
        try {
            // Downloads are collected before the update, so each one's old record can be compared
            // with the new one.
            final ImmutableSet<UserDownload> cachedDownloads = ImmutableSet.copyOf(
                    Iterables.filter(mDownloadPersistance.getAllDownloads(), UserDownloadFilter.newDrmAssetIdFilter(drmAssetId)));
            if (cachedDownloads.isEmpty()) {
                return;
            }

            // A single update replaces the record for every download that shares this asset ID.
            mDownloadPersistance.updateDrmRecord(drmAssetId, newDrmRecord);

            for (final UserDownload cachedDownload : cachedDownloads) {
                final Optional<UserDownload> cachedDownload2O = getLatestVersion(cachedDownload);
                if (!cachedDownload2O.isPresent()) {
                    Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - updated download for %s not found.",
                            cachedDownload);
                    continue;
                } else if (cachedDownload2O.get().getDrmRecord().orNull() != newDrmRecord) {
                    // Compared by reference: the persisted download must hold this very instance,
                    // which is why the record must be newly created.
                    Preconditions2.failWeakly(
                            "Unexpected state after updating the DrmRecord inside lock - record doesn't match. Download: %s, expected: %s, actual: %s",
                            cachedDownload2O.get(), newDrmRecord, cachedDownload2O.get().getDrmRecord().orNull());
                    continue;
                }
                final UserDownload cachedDownload2 = cachedDownload2O.get();
                final DrmRecord oldRecord = cachedDownload.getDrmRecord().orNull();
                final DrmRecordChangeType change = DrmRecordChangeType.determineChangeType(oldRecord, newDrmRecord);
                if (change == null) {
                    DLog.logf("DWNLD upsertToDrmPersistence() updated record from %s to %s, no major changes. Download: %s",
                            oldRecord, newDrmRecord, cachedDownload2);
                } else {
                    DLog.logf("DWNLD upsertToDrmPersistence() change type %s when updating record from %s to %s. Download: %s",
                            change, oldRecord, newDrmRecord, cachedDownload2);
                }

                if (change != null) {
                    mDownloadEventReporter.reportDrmStateChange(change, cachedDownload, cachedDownload2, cachedDownloads);
                }

                // If the new record has no error, an errored download is retried, unless the old
                // record existed and was already error-free. A new error marks every sharing
                // download errored with that code.
                if (newDrmRecord.getErrorCode() == null) {
                    // we're turning back, there used to be an error, we should try to retry current
                    if (oldRecord != null && oldRecord.getErrorCode() == null) {
                        // 2 null error codes, license wasn't in a bad state in the first place. No transition.
                    } else {
                        // Retry the errored download without waiting for the retry delay.
                        if (cachedDownload2.getState() == UserDownloadState.ERROR) {
                            final UserDownload cachedDownload3 = UserDownload.newBuilder(cachedDownload2)
                                    .setLastRetryTimeMillis(Optional.<Long>absent())
                                    .build();
                            retryIfPossible(cachedDownload3);
                        }
                    }
                } else {
                    // new error, mark as errored.
                    markAsErrored(cachedDownload2, newDrmRecord.getErrorCode(), MarkAsErroredCause.APP_MARK_ERRORED_LICENSE_LOST);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Adds an association between the given downloadable and the given download asset ID.
     *
     * @param job
     *            The downloadable that we may or may not already have a record of.
     * @param drmAssetId
     *            The download asset ID.
     */
    @Override
    public void updateDrmAssetId(@Nonnull final UserDownloadJob job, @Nonnull final String drmAssetId) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(job, "downloadable");
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateDrmAssetId");
        try {
            updateDownloadDrmAssetId(job.getDownload(), drmAssetId);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /** Updates the fully watched flag of the download record. */
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload download, final boolean isFullyWatched) {
        Preconditions.checkNotNull(download, "download");

        // Writes the caller's copy as given, without the lock or a re-read, so every other field
        // comes from that copy.
        final UserDownload updatedDownload = UserDownload.newBuilder(download)
                .setIsFullyWatched(isFullyWatched)
                .build();
        mDownloadPersistance.update(updatedDownload);
    }

    @Nonnull
    private Optional<UserDownload> updateDownloadProfileId(@Nonnull final UserDownload download, @Nonnull final Optional<String> profileId) {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateDownloadProfileId");

        try {
            final Optional<UserDownload> cachedDownload = getLatestVersion(download);
            if (!cachedDownload.isPresent()) {
                DLog.logf("DWNLD Deleted download. Skipping profile id adjustment. %s", download);
                return Optional.absent();
            }

            final UserDownload updatedDownload = UserDownload.newBuilder(cachedDownload.get()).setProfileId(profileId).build();
            mDownloadPersistance.update(updatedDownload);

            return Optional.of(updatedDownload);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private void updateDownloadDrmAssetId(@Nonnull final UserDownload download, @Nonnull final String drmAssetId) {
        mExecutorLock.checkLocked("updateDownloadDrmAssetId");

        final Optional<UserDownload> cachedDownload = getLatestVersion(download);
        if (!cachedDownload.isPresent()) {
            DLog.logf("DWNLD Not updating DRM asset id for download : %s since it is not present", download);
            return;
        }

        final UserDownload updatedDownload = UserDownload.newBuilder(cachedDownload.get())
                .setDrmAssetId(Optional.of(drmAssetId)).build();
        mDownloadPersistance.update(updatedDownload);
    }

    /**
     * Handles what happens when a user's AV marketplace changes.
     * If the download belongs to a Freetime users, it gets synchronously deleted, otherwise, the entitlements get released and the downloads disabled.
     */
    public void handleAvMarketplaceChange(@Nonnull final User user) {
        final ProfiledLock.Key lock = mExecutorLock.lock("handleAvMarketplaceChange");
        try {
            for (final UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Only downloads owned by this account are affected.
                if (!download.getOwnerId().equals(user.getAccountId())) {
                    continue;
                }

                // Handle Freetime case
                if (AppUidManager.isFreetimePackage(download.getOwningAppPackageName())) {
                    // Downloads owned by isFreetimePackage packages are removed synchronously. All
                    // others lose their rights and are marked errored with AV_MARKETPLACE_CHANGE.
                    deleteSync(download, DeletionCause.AUTOMATIC_MARKETPLACE_CHANGE);
                } else {
                    releaseRightsAndDisableDownload(download,
                            LicenseOperationCause.LICENSE_REMOVED_AV_MARKETPLACE_CHANGE,
                            RightsOperationCause.RIGHTS_RELEASED_AV_MARKETPLACE_CHANGE,
                            DownloadErrorCode.AV_MARKETPLACE_CHANGE,
                            MarkAsErroredCause.APP_MARK_ERRORED_AV_MARKETPLACE_CHANGED);
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Handles a license error returned for a download.
     *
     * @param download
     *          {@link UserDownload} associated with the error.
     * @param licenseError
     *          The license error.
     *
     * @return Optional.of(UserDownload) results in successful state transition for the download
     *         Optional.absent() results in a failed state transition for the download
     */
    public Optional<UserDownload> handleLicenseError(@Nonnull final UserDownload download, @Nonnull final MediaErrorCode licenseError) {
        // Only DOWNLOAD_NOT_OWNED is handled. Any other code returns absent, and
        // updateDownloadState falls back to a plain ERROR transition.
        if (licenseError != ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            return Optional.absent();
        }

        final ProfiledLock.Key lock = mExecutorLock.lock("handleLicenseError");
        try {
            final UserDownload updatedDownload = getLatestVersion(download).orNull();
            if (updatedDownload == null) {
                DLog.logf("DWNLD handleLicenseError() no-op - updated download not found; download: %s", download);
                return Optional.absent();
            }
            // Configuration chooses between deleting the download and leaving it unplayable in
            // ERROR.
            if (mConfig.shouldDeleteOnDownloadNotOwned()) {
                DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to delete download: %s", licenseError, updatedDownload);
                return delete(updatedDownload, DeletionCause.PRS_DELETE);
            }

            DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to render download unplayable: %s", licenseError,
                    updatedDownload);
            return releaseRightsAndDisableDownload(updatedDownload,
                    LicenseOperationCause.LICENSE_REMOVED_PRS_DIRECTIVE,
                    RightsOperationCause.RIGHTS_RELEASED_PRS_DIRECTIVE,
                    licenseError,
                    MarkAsErroredCause.PRS_RENDER_UNPLAYABLE);

        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Releases the rights of a download whose server entitlements were lost and marks it as errored.
     *
     * @param userDownload
     *          {@link UserDownload} whose entitlements have been removed
     * @param errorCode
     *          The error code to mark the download with
     */
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(errorCode, "errorCode");

        final ProfiledLock.Key lock = mExecutorLock.lock("releaseRightsAndDisableDownload");
        try {
            final UserDownload cachedDownload = getLatestVersion(userDownload).orNull();
            if (cachedDownload == null) {
                DLog.logf("DWNLD releaseRightsAndDisableDownload() no-op - updated download not found; download: %s", userDownload);
                return Optional.absent();
            }

            // Uses the no-server-entitlements causes whatever error code the caller passes.
            return releaseRightsAndDisableDownload(cachedDownload, LicenseOperationCause.LICENSE_REMOVED_NO_SERVER_ENTITLEMENTS,
                    RightsOperationCause.RIGHTS_RELEASED_NO_SERVER_ENTITLEMENTS, errorCode,
                    MarkAsErroredCause.APP_MARK_ERRORED_SERVER_ENTITLEMENTS_LOST);

        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Takes no lock; every caller holds it. Requires initializeWithMediaComponents to have run,
     * since mUserDownloadLicenseHelper is only assigned there. Rights are released on the calling
     * thread, not through mReleaseRightsExecutor.
     */
    private Optional<UserDownload> releaseRightsAndDisableDownload(
            @Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause licenseCause,
            @Nonnull final RightsOperationCause rightsCause,
            @Nonnull final MediaErrorCode errorCode,
            @Nonnull final MarkAsErroredCause markAsErroredCause) {

        mUserDownloadLicenseHelper.releaseRights(
                download,
                mDownloadPersistance.getAllDownloads(),
                licenseCause,
                rightsCause);

        // The DRM fields are cleared and persisted before markAsErrored, which re-reads the
        // persisted copy.
        final UserDownload newDownload = UserDownload.newBuilder(download)
                .setDrmAssetId(Optional.<String>absent())
                .setDrmRecord(Optional.<DrmRecord>absent())
                .build();
        mDownloadPersistance.update(newDownload);
        mDownloadEventReporter.reportDrmRecordRemoved(download, newDownload);

        return markAsErrored(newDownload, errorCode, markAsErroredCause);
    }

    /** Updates the available audio track metadata associated with a download. */
    @Override
    public void updateAudioTrackMetadataList(
            @Nonnull final UserDownloadJob job,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(job, "downloadable");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        final ProfiledLock.Key lock = mExecutorLock.lock("updateAudioTrackMetadataList");
        try {
            updateDownloadAudioTrackMetadataList(job.getDownload(), audioTrackMetadataList);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private void updateDownloadAudioTrackMetadataList(
            @Nonnull final UserDownload download,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        mExecutorLock.checkLocked("updateDownloadAudioTrackMetadataList");

        final Optional<UserDownload> cachedDownload = getLatestVersion(download);
        if (!cachedDownload.isPresent()) {
            DLog.logf("DWNLD Not updating AudioTrackMetadata for download : %s since it is not present", download);
            return;
        }

        final UserDownload updatedDownload = UserDownload.newBuilder(cachedDownload.get())
                .setAudioTrackMetadataList(audioTrackMetadataList).build();
        mDownloadPersistance.update(updatedDownload);
    }

    /** Updates the file size of a download. */
    @Override
    public void updateFileSize(final UserDownloadJob job, final long sizeInBytes) {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateFileSize");
        try {
            updateDownloadFileSize(job.getDownload(), sizeInBytes);
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    private void updateDownloadFileSize(final UserDownload download, final long sizeInBytes) {
        mExecutorLock.checkLocked("updateDownloadFileSize");

        final Optional<UserDownload> cachedDownload = getLatestVersion(download);
        if (!cachedDownload.isPresent()) {
            DLog.logf("DWNLD Not updating fileSize for download : %s since it is not present", download);
            return;
        }

        final UserDownload updatedDownload = UserDownload.newBuilder(cachedDownload.get()).setFileSizeBytes(sizeInBytes).build();
        mDownloadPersistance.update(updatedDownload);
    }

    /**
     * Returns all the associations between download asset IDs and {@link DrmRecord}s.
     */
    public ImmutableSet<DrmPersistenceInfo> getAllRecords() {
        // Blocks without interruption until the media components are initialized.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.convertToDrmPersistenceInfo(mDownloadPersistance.getAllDownloads()); // no locking needed.
    }

    /**
     * Returns representations of the associations for the given download asset ID.
     */
    public ImmutableSet<DrmPersistenceInfo> getFromDrmPersistence(@Nonnull final String downloadAssetId) {
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.convertToDrmPersistenceInfo(mDownloadPersistance.getAllDownloads(), downloadAssetId); // no locking needed.
    }

    /*
     * Marks watchable internal-storage downloads whose content is missing on disk as errored.
     */
    private void checkInternalDownloadAvailabilityDuringInitialization() {
        mInitializationLatch.checkStarted();
        // Valid only between the latch start and complete() in initialize().
        Preconditions.checkState(!mInitializationLatch.isInitialized(), "Internal download availability check can only be invoked during"
                + " initialization");
        final boolean checkInternalDownloadAvailability = mConfig.shouldCheckInternalDownloadAvailability();

        if (!checkInternalDownloadAvailability) {
            DLog.logf("DWNLD Internal download availability check is disabled");
            return;
        }

        for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
            if (mReadyNowFacilitator.isReadyNowDownload(userDownload)) {
                // ReadyNow downloads are skipped.
                continue;
            }

            if (userDownload.getUserDownloadLocation() != UserDownloadLocation.INTERNAL_STORAGE) {
                continue;
            }
            final UserDownloadState downloadState = userDownload.getState();
            // A ready-to-watch internal download in a watchable state whose storage path is gone
            // is marked FILE_MISSING. Its progress and size are reset to zero, and no notification
            // is sent.
            if ((WATCHABLE_DOWNLOAD_STATES.contains(downloadState) && userDownload.isReadyToWatch() && !userDownload.getStoragePath().exists())) {

                final Optional<UserDownload> newDownload =
                        attemptStateTransition(userDownload, UserDownloadState.ERROR, Optional.<MediaErrorCode>of(StandardErrorCode.FILE_MISSING));
                Preconditions2.checkStateWeakly(newDownload.isPresent(), "AIVMCCORE-2849: Failed to mark download errored: %s", userDownload);
                if (!newDownload.isPresent()) {
                    continue;
                }

                UserDownload cachedDownload = UserDownload.newBuilder(newDownload.get())
                        .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0f)
                        .setFileSizeBytes(0)
                        .build();
                Profiler.incrementCounter("AIVMCCORE-2849:DownloadContentMissingOnDisk-DownloadCount");
                DLog.logf("DWNLD AIVMCCORE-2849: Marked download as errored due to content missing on disk. Download: %s", cachedDownload);
                mDownloadPersistance.update(cachedDownload);
            }
        }
    }

    private void updateDownloadsWithPreferredDownloadLocation() {
        final ProfiledLock.Key lock = mExecutorLock.lock("updateDownloadsWithPreferredDownloadLocation");
        try {
            for (final UserDownload download: mDownloadPersistance.getAllDownloads()) {
                final Optional<UserDownload> updatedDownload = switchDownloadLocationIfApplicable(download);
                if (updatedDownload.isPresent()) {
                    mDownloadPersistance.update(updatedDownload.get());
                }
            }
        } finally {
            mExecutorLock.unlock(lock);
        }
    }

    /**
     * Attempts to switch the download location of the UserDownload if it is applicable, i.e. the preferred download location is different from the
     * existing download location and the download is in an idle incomplete state and still 0% downloaded.
     *
     * @return possibly a UserDownload having preferred download location specified by user.
     */
    @Nonnull
    private Optional<UserDownload> switchDownloadLocationIfApplicable(@Nonnull final UserDownload download) {
        // Only downloads owned by AIV or PVVR packages follow the location setting.
        if (!mAppUidManager.isAIVPackage(download.getOwningAppPackageName()) && !AppUidManager.isPVVRPackage(download.getOwningAppPackageName())) {
            return Optional.absent();
        }
        // Only idle downloads with no bytes yet may move; files that have started stay where they
        // are.
        if ((IDLE_INCOMPLETE_STATES.contains(download.getState())) && download.getPercentage() == 0) {
            final UserDownloadLocation preferredDownloadLocation = mDownloadLocationConfig.getPreferredDownloadLocation();
            if (preferredDownloadLocation == download.getUserDownloadLocation()) {
                // Already on the given location;
                return Optional.absent();
            }
            final File relativePathFromTitleId = mDownloadLocationConfig.getRelativePathFromTitleId(download.getAsin());
            // The best available path may resolve to a location other than the preferred one, and
            // the pair is stored as returned.
            final Pair<UserDownloadLocation, File> oldLocationAndStoragePath = mDownloadLocationConfig.getBestAvailableAbsolutePath(
                    preferredDownloadLocation, relativePathFromTitleId);
            final UserDownload updatedDownload = UserDownload.newBuilder(download)
                    .setStoragePath(
                            oldLocationAndStoragePath.first,
                            oldLocationAndStoragePath.second,
                            Optional.of(relativePathFromTitleId)
                    )
                    .build();
            return Optional.of(updatedDownload);
        }
        return Optional.absent();
    }

    private ImmutableSet<String> getAllAvailableDownloadKeys() {
        // Checks files on disk, so the lock must not be held; checkNotLocked enforces this.
        mExecutorLock.checkNotLocked("getAllAvailableDownloadKeys");

        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG,
                "%s:CheckDownloadAvailability", this.getClass().getSimpleName());

        try {
            final File externalParentDir = mStorageHelper.getExternalStoragePath().orNull();
            // Without an external storage path the set is empty, and every SD card download counts
            // as missing.
            if (externalParentDir == null) {
                return ImmutableSet.of();
            }

            final ImmutableSet.Builder<String> builder = ImmutableSet.builder();

            for (final UserDownload userDownload : mDownloadPersistance.getAllDownloads()) {
                final Optional<File> absoluteFilePath = mDownloadLocationConfig.getAbsoluteStoragePathIfAvailable(
                        userDownload.getUserDownloadLocation(), userDownload.getRelativeStoragePath().orNull());
                // Falls back to the stored absolute path when the location cannot resolve the
                // relative one.
                final File filePath = absoluteFilePath.or(userDownload.getStoragePath());
                if (userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD && filePath.exists()) {
                    builder.add(userDownload.getOpaqueDownloadKey());
                }
            }
            return builder.build();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    private UserDownload notifyStateUpdate(@Nonnull final UserDownload userDownload) {
        mExecutorLock.checkLocked("notifyStateUpdate");

        mDownloadNotifier.notifyStateUpdate(userDownload);

        // Observers get the copy passed in. On the first DOWNLOADED publication the completion
        // flag is then set and persisted. Callers that keep a copy should take the returned one,
        // which carries the flag.
        if (userDownload.getState() == UserDownloadState.DOWNLOADED && !userDownload.hasNotifiedCompletion()) {
            final UserDownload updatedDownload = UserDownload.newBuilder(userDownload).setHasNotifiedCompletion(true).build();
            mDownloadPersistance.update(updatedDownload);
            return updatedDownload;
        }
        return userDownload;
    }

    /**
     * Runs the transition, then persists, then publishes. Returns false when the transition yields
     * nothing, which excludes a same-state request because that returns the unchanged record.
     */
    private boolean attemptStateTransitionAndPersistDownload(final UserDownload userDownload, final UserDownloadState targetState) {
        mExecutorLock.checkLocked("persistDownload");

        final Optional<UserDownload> optionalDownload = attemptStateTransition(
                userDownload, targetState, Optional.<MediaErrorCode>absent());
        if (optionalDownload.isPresent()) {
            persistDownload(optionalDownload.get());
            return true;
        }
        return false;
    }

    private void persistDownload(@Nonnull final UserDownload userDownload) {
        mExecutorLock.checkLocked("persistDownload");

        // Persist before notifying observers.
        mDownloadPersistance.update(userDownload);
        notifyStateUpdate(userDownload);
    }

    /**
     * Adjust the {@link UserDownload} objects profile ID if the download's owner ID matches the current user ID.
     *
     * @param downloads list of {@link UserDownload}s that needs to be updated.
     * @return an updated list of {@link UserDownload}
     */
    @Nonnull
    public ImmutableSet<UserDownload> adjustDownloadsProfileId(@Nonnull final ImmutableSet<UserDownload> downloads,
                                                               @Nonnull final Optional<String> profileIdToUse) {
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(profileIdToUse, "profileId");

        // Until profiles are AVAILABLE, the input comes back unchanged and nothing is reported.
        if (mIdentity.getHouseholdInfo().getProfiles().getStatus() != Profiles.Status.AVAILABLE) {
            // Don't adjust the profile until profiles are ready.
            return downloads;
        }

        final Optional<User> defaultUser = mIdentity.getHouseholdInfo().getCurrentUser();
        Preconditions2.checkArgumentWeakly(defaultUser.isPresent(), "Current user is not present");
        if (!defaultUser.isPresent()) {
            mDownloadEventReporter.reportDownloadProfileAdjustment(
                    Result.Failure, DownloadProfileAdjustmentCondition.PREREQUISITE, DownloadProfileAdjustmentErrorType.NO_USER_DATA);
            return downloads;
        } else if (!profileIdToUse.isPresent()) {
            mDownloadEventReporter.reportDownloadProfileAdjustment(
                    Result.Failure, DownloadProfileAdjustmentCondition.PREREQUISITE, DownloadProfileAdjustmentErrorType.NO_PROFILE_ID);
            return downloads;
        }

        // The result leaves out any download that needed adjusting but was deleted in the
        // meantime.
        final ImmutableSet.Builder<UserDownload> updatedDownloadsBuilder = ImmutableSet.builder();
        for (final UserDownload userDownload : downloads) {
            final Optional<UserDownload> updatedDownload = adjustProfileIdIfNeeded(userDownload, profileIdToUse);
            if (updatedDownload.isPresent()) {
                updatedDownloadsBuilder.add(updatedDownload.get());
            }
        }
        return updatedDownloadsBuilder.build();
    }

    /**
     * Adjust {@link UserDownload} object's profile ID for the first time association or if profile ID doesn't exist anymore.
     *
     * @param download which needs to be updated.
     * @return an updated {@link UserDownload} if it was updated, otherwise the passed in {@link UserDownload}.
     */
    @Nonnull
    Optional<UserDownload> adjustProfileIdIfNeeded(@Nonnull final UserDownload download,
                                                   @Nonnull final Optional<String> profileIdToUse) {
        Preconditions2.checkArgumentWeakly(profileIdToUse.isPresent(), "profileIdToUse is not present");

        final Optional<DownloadProfileAdjustmentCondition> condition = shouldAdjustProfileId(download);
        if (condition.isPresent()) {
            if (profileIdToUse.isPresent()) {
                DLog.logf("DWNLD Updated profile Id of download %s to default profile", download.getOpaqueDownloadKey());
                final Optional<UserDownload> updatedDownload = updateDownloadProfileId(download, profileIdToUse);
                if (updatedDownload.isPresent()) {
                    mDownloadEventReporter.reportDownloadProfileAdjustment(
                            Result.Success, condition.get(), DownloadProfileAdjustmentErrorType.NO_ERROR);
                } else {
                    mDownloadEventReporter.reportDownloadProfileAdjustment(
                            Result.Failure, condition.get(), DownloadProfileAdjustmentErrorType.FAILED_TO_UPDATE);
                }
                return updatedDownload;
            } else {
                mDownloadEventReporter.reportDownloadProfileAdjustment(
                        Result.Failure, condition.get(), DownloadProfileAdjustmentErrorType.NO_PROFILE_ID);
            }
        }
        // When no adjustment is needed, the caller's copy is returned as is.
        return Optional.of(download);
    }

    private Optional<DownloadProfileAdjustmentCondition> shouldAdjustProfileId(@Nonnull final UserDownload download) {
        final HouseholdInfo householdInfo = mIdentity.getHouseholdInfo();
        final Optional<User> defaultUser = householdInfo.getCurrentUser();
        // Requires a current user, since Optional.get throws IllegalStateException when there is
        // none. Downloads of other accounts are never adjusted.
        if (!download.getOwnerId().equals(defaultUser.get().getAccountId())) {
            return Optional.absent();
        }
        final Optional<String> downloadProfileId = download.getProfileId();
        if (downloadProfileId.isPresent()) {
            // The download has the profile ID, but we have to make sure that the profile still exists on device.
            if (householdInfo.getProfiles().getProfile(downloadProfileId.get()).isPresent()) {
                return Optional.absent();
            }
            return Optional.of(DownloadProfileAdjustmentCondition.DELETED_PROFILE);
        }
        // Download doesn't have the profile ID, so assign default profile ID.
        return Optional.of(DownloadProfileAdjustmentCondition.INITIAL_ASSOCIATION);
    }

    /**
     * Moves a queueing {@link UserDownload} to its idle state once it has been persisted.
     */
    private class DownloadQueueingToQueuedCallback implements FutureCallback<UserDownload> {
        private final UserDownload mQueueingDownload;

        /**
         * Constructs a callback for the supplied {@link UserDownload}.
         *
         * @param queuedDownload queued download which this callback updates.
         */
        public DownloadQueueingToQueuedCallback(@Nonnull final UserDownload queuedDownload) {
            mQueueingDownload = queuedDownload;
        }

        @Override
        public void onSuccess(@Nonnull final UserDownload userDownload) {
            Preconditions.checkNotNull(userDownload, "download");
            DLog.logf("DWNLD %s was persisted successfully", userDownload);

            /*
             * Must acquire the lock, the rest of the code assumes the download is synchronized under
             * the state transition lock.
             */
            final ProfiledLock.Key lock = mExecutorLock.lock("DownloadQueueingToQueuedCallback:onSuccess");

            try {
                // The persisted copy from the insert drives the move to QUEUED, WAITING or PAUSED,
                // according to the enable flag and pause tokens.
                final Optional<UserDownload> newDownload = attemptTransitionToIdleState(userDownload);
                if (newDownload.isPresent()) {
                    mDownloadPersistance.update(newDownload.get());
                    notifyStateUpdate(newDownload.get());
                    updateTimeToDownloadMetricsOnQueueOrderingChange();
                }
                // Refreshes even when no move was needed.
                refreshCurrentTask();
                return;
            } finally {
                mExecutorLock.unlock(lock);
            }
        }

        @Override
        public void onFailure(@Nonnull final Throwable throwable) {
            // Reported for every failed insert, with no isReadyNowDownload check; the throwable
            // then goes to propagateIfWeakMode.
            mReadyNowFacilitator.reportStatus(mQueueingDownload, ReportState.ENQUEUE_FAILURE);
            Throwables2.propagateIfWeakMode("Download:QueueingTransitionFailed", throwable);
        }
    }

    /**
     * Package-private so that StreamingDownloadEventListener, a static class, can take the same
     * executor lock.
     */
    ProfiledLock.Key lock(final String lockName) {
        return mExecutorLock.lock(lockName);
    }

    void checkLocked() {
        mExecutorLock.checkLocked("checkLocked");
    }

    void unlock(final ProfiledLock.Key lock) {
        mExecutorLock.unlock(lock);
    }

    /**
     * This method adds the listener for listening the events from {@link ContentSession}.
     *
     * @param download in progress {@link UserDownload}
     * @param session  {@link ContentSession} of download
     */
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload download, @Nonnull final ContentSession session) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(session, "session");
        registerListener(download, session);
    }

    private void registerListener(@Nonnull final UserDownload download, @Nonnull final ContentSession session) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(session, "session");

        // Completed downloads get no listener, so session events for them never change download
        // state.
        if (download.getState() != UserDownloadState.DOWNLOADED) {
            session.setListener(new StreamingDownloadEventListener(this, download, session));
        }
    }

    /**
     * This listener is responsible for listening progress events forwarded from {@link ContentSession} to {@link UserDownloadExecutor}.
     */
    static class StreamingDownloadEventListener implements ContentSessionEventListener {

        private final UserDownloadExecutor mUserDownloadExecutor;
        private final UserDownload mUserDownload;
        private final ContentSession mContentSession;

        /**
         * Creates the instance.
         *
         * @param userDownloadExecutor {@link UserDownloadExecutor} to be get callback events to download engine
         * @param userDownload         {@link UserDownload} associated with session
         * @param contentSession       {@link ContentSession} of download
         */
        public StreamingDownloadEventListener(@Nonnull final UserDownloadExecutor userDownloadExecutor,
                                              @Nonnull final UserDownload userDownload,
                                              @Nonnull final ContentSession contentSession) {
            mUserDownloadExecutor = Preconditions.checkNotNull(userDownloadExecutor, "listener");
            mUserDownload = Preconditions.checkNotNull(userDownload, "download");
            mContentSession = Preconditions.checkNotNull(contentSession, "session");
        }

        @Override
        public void onSessionEnding() {
            final ProfiledLock.Key lock = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onSessionEnding");

            try {
                final Optional<UserDownload> cachedDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                // Only a download still in DOWNLOADING is returned to its idle state when the
                // session ends.
                if (!cachedDownload.isPresent() || cachedDownload.get().getState() != UserDownloadState.DOWNLOADING) {
                    return;
                }

                final Optional<UserDownload> updatedDownload = mUserDownloadExecutor.attemptTransitionToIdleState(cachedDownload.get());
                mUserDownloadExecutor.persistDownload(updatedDownload.get());
            } finally {
                mUserDownloadExecutor.unlock(lock);
            }
        }

        @Override
        public void onContentFragmentDownloaded(@Nonnull final SampleType type,
                                                final long downloadStartPositionNanos,
                                                final long downloadEndPositionNanos) {
            final ProfiledLock.Key lock = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onContentFragmentDownloaded");
            try {
                final Optional<UserDownload> optionalUserDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!optionalUserDownload.isPresent()) {
                    return;
                }
                // We must manually ensure we're transitioning from a paused state to a downloading state,
                // since we will update download progress with this event, which otherwise
                // would fail if the download state is paused.
                final UserDownloadState userDownloadState = optionalUserDownload.get().getState();
                // A paused or waiting download resumes from streaming only when at most one pause
                // cause is active. shouldUpdate first moves it to QUEUED, and the check below then
                // moves it to DOWNLOADING. For example, WAITING with one cause goes to QUEUED and
                // then DOWNLOADING; with two causes the fragment is ignored.
                final boolean downloadStateIsPaused = userDownloadState == UserDownloadState.WAITING
                        || userDownloadState == UserDownloadState.PAUSED;
                if (downloadStateIsPaused && !shouldUpdate()) {
                    return;
                }
                // Progress requires DOWNLOADING; if that move fails the fragment is dropped.
                if (!updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent())) {
                    return;
                }
                mUserDownloadExecutor
                        .updateDownloadProgress(mUserDownload, mContentSession, downloadStartPositionNanos, downloadEndPositionNanos);
            } finally {
                mUserDownloadExecutor.unlock(lock);
            }
        }

        @Override
        public void onContentMetadataAcquired(@Nonnull final String assetId) {
            final ProfiledLock.Key lock = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onContentMetadataAcquired");
            try {
                mUserDownloadExecutor.updateDownloadDrmAssetId(mUserDownload, assetId);
            } finally {
                mUserDownloadExecutor.unlock(lock);
            }
        }

        @Override
        public void onDownloadComplete() {
            // The directory walk runs before the lock is taken.
            final long sizeInBytes = DiskUtils.getSizeRecursiveInBytes(mUserDownload.getStoragePath());

            final ProfiledLock.Key lock = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onDownloadComplete");
            try {
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, sizeInBytes);
                // Goes through the same logic as the engine's COMPLETED report, so the readiness
                // and license checks for DOWNLOADED apply.
                mUserDownloadExecutor.updateDownloadState(mUserDownload, Downloadable.DownloadableState.COMPLETED, Optional.<MediaErrorCode>absent());
            } finally {
                mUserDownloadExecutor.unlock(lock);
                // Detached after unlocking, even if the update threw.
                mContentSession.setListener(null);
            }
        }

        @Override
        public void onFatalError(@Nonnull final ContentException contentException) {
        }

        @Override
        public void onAuxiliaryDownloadEligibilityStateChanged(final boolean isAuxiliaryDownloadEligible) {
        }

        @Override
        public void onDownloadStart(final long totalDownloadSizeInBytes) {
            // Only progressive playback sessions drive download state. Any other session detaches
            // this listener at its first start.
            if (mContentSession.getContext().getSessionType() != ContentSessionType.PROGRESSIVE_PLAYBACK) {
                mContentSession.setListener(null);
                return;
            }
            final ProfiledLock.Key lock = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onDownloadStart");
            try {
                final Optional<UserDownload> optionalUserDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!optionalUserDownload.isPresent()) {
                    return;
                }
                // We must manually ensure we're transitioning from a waiting
                // state to a downloading state, since we will update the
                // download file size, which will fail if the download state is
                // waiting.
                final boolean downloadStateIsWaiting = optionalUserDownload.get().getState() == UserDownloadState.WAITING;
                // Only WAITING is gated here. PAUSED has no direct edge to DOWNLOADING in
                // ALLOWED_STATE_TRANSITIONS. The file size below is written whether or not the
                // move succeeded.
                if (downloadStateIsWaiting && !shouldUpdate()) {
                    return;
                }
                updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent());
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, totalDownloadSizeInBytes);
            } finally {
                mUserDownloadExecutor.unlock(lock);
            }
        }

        /**
         * The caller must hold the executor lock. Returns true when the download is already in the
         * target state or the transition was persisted. Returns false when the download is gone,
         * the expected state does not match, or the transition yields nothing.
         */
        private boolean updateDownloadStateIfNecessary(final UserDownloadState userDownloadState, final Optional<UserDownloadState> expectedState) {
            mUserDownloadExecutor.checkLocked();
            final Optional<UserDownload> optionalUserDownload = mUserDownloadExecutor.getLatestVersion(mUserDownload);
            if (!optionalUserDownload.isPresent()) {
                return false;
            }
            final UserDownloadState actualUserDownloadState = optionalUserDownload.get().getState();
            if (expectedState.isPresent() && expectedState.get() != actualUserDownloadState) {
                // Actual state did not match expected state.
                return false;
            }
            if (actualUserDownloadState == userDownloadState) {
                return true;
            }
            return mUserDownloadExecutor.attemptStateTransitionAndPersistDownload(optionalUserDownload.get(), userDownloadState);
        }

        /**
         * Has a side effect: when it returns true, the download has already been moved to QUEUED
         * and persisted.
         */
        private boolean shouldUpdate() {
            return mUserDownloadExecutor.getPauseStatus().size() <= 1
                    && updateDownloadStateIfNecessary(UserDownloadState.QUEUED, Optional.<UserDownloadState>absent());
        }
    }
}
