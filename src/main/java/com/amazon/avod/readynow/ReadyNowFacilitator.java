/*
 * Connects the app's download system to ReadyNow, which owns some downloads through its own
 * package. initialize sets up the app UID manager and a communicator, then decides whether
 * ReadyNow is supported; if it is not, it swaps in a no-op communicator, and only then opens the
 * latch that most public methods check. As a download change listener, each state change goes one
 * of two ways: to ReadyNow status reports when the download is owned by the ReadyNow package, or
 * to download-count reports and license release for ordinary downloads. Retry and deletion
 * counters live in the shared retry config. An app visibility listener registers or unregisters a
 * delete receiver as the app moves between foreground and background. When the ReadyNow cache has
 * changed since the last sync, it also starts a thread that removes downloads ReadyNow deleted.
 */
package com.amazon.avod.readynow;

import android.content.Context;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.readynow.suggestions.ReadyNowSuggestionsManager;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadChangeListener;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.AppUidManager;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * ReadyNowFacilitator implements UserDownloadChangeListener to handle download state changes and report them to ReadyNow.
 */
public class ReadyNowFacilitator implements UserDownloadChangeListener {
    /**
     * initialize starts this latch and completes it after ReadyNow support is decided. The
     * reporting and query methods call checkInitialized on it, so they are meant to run only after
     * that completion.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final AndroidIdentity mIdentity;
    /**
     * Not final because reinitializeOnIdentityChange reassigns it, and initializeReadyNow replaces
     * it with a NoOpReadyNowCommunicator when support is ruled out.
     */
    private ReadyNowCommunicator mReadyNowCommunicator;
    /**
     * Receives a do-not-download report for every ReadyNow item removed through delete().
     */
    private final ReadyNowSuggestionsManager mReadyNowSuggestionsManager = new ReadyNowSuggestionsManager();

    private final ReadyNowDownloadRetryConfig mRetryConfig;
    private final DownloadQueueConfig mDownloadQueueConfig;
    private final AppUidManager mAppUidManager;
    private final DeviceProperties mDeviceProperties;
    private final UserDownloadEventReporter mUserDownloadEventReporter;

    /**
     * Set to true by initializeReadyNow only when all four support conditions hold. It gates
     * isReadyNowDownload and the foreground sync in AIVAppStateListener.
     */
    private boolean mIsReadyNowSupported = false;

    /**
     * The cache update time of the last completed sync. Starting at Long.MIN_VALUE means the first
     * sync runs for any cache time greater than Long.MIN_VALUE.
     */
    private long mLastRNSyncTime = Long.MIN_VALUE;

    /**
     * Every collaborator is null-checked here, so a missing dependency fails at construction
     * rather than at first use.
     */
    public ReadyNowFacilitator(@Nonnull final AndroidIdentity androidIdentity,
                               @Nonnull final ReadyNowDownloadRetryConfig retryConfig,
                               @Nonnull final DownloadQueueConfig downloadQueueConfig,
                               @Nonnull final AppUidManager appUidManager,
                               @Nonnull final DeviceProperties deviceProperties,
                               @Nonnull final UserDownloadEventReporter userDownloadEventReporter) {
        mIdentity = Preconditions.checkNotNull(androidIdentity, "identity");
        mRetryConfig = Preconditions.checkNotNull(retryConfig, "retryConfig");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mDeviceProperties = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        mUserDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "eventReporter");
    }

    @Deprecated
    @Nonnull
    public static ReadyNowFacilitator getInstance() {
        // Resolves the facilitator held by the Downloads singleton instead of constructing one.
        return Downloads.getInstance().getReadyNowFacilitator();
    }

    /**
     * Initializes ReadyNowFacilitator
     *
     * @param context the current Android application context
     * @param readyNowCommunicator Constructed real or fake readynow communicator
     * @param applicationVisibilityTracker Tracker for application state to sync download deletions
     * @param isReadyNowGlobalSupported global Readynow supported flag
     */
    public void initialize(@Nonnull final Context context,
                           @Nonnull final ReadyNowCommunicator readyNowCommunicator,
                           @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker,
                           final boolean isReadyNowGlobalSupported) {
        // Starts the latch with a 60-second limit before any setup, so callers waiting on
        // initialization block until complete() below.
        mInitializationLatch.start(60L, TimeUnit.SECONDS);
        Preconditions.checkNotNull(context, "context");
        // Must run before initializeReadyNow, which asks the AppUidManager whether ReadyNow is
        // installed.
        mAppUidManager.initialize(context);
        // Assigned before initializeReadyNow because that method reads the communicator twice:
        // validateUserForReadyNow asks it about secondary accounts, and the unsupported branch
        // disables it.
        mReadyNowCommunicator = Preconditions.checkNotNull(readyNowCommunicator, "readyNowCommunicator");
        initializeReadyNow(isReadyNowGlobalSupported);
        // Completed only after the support flag and the final communicator are in place, so
        // waiting callers see the settled values.
        mInitializationLatch.complete();
        Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
        // Registered after the latch completes; the listener reads mIsReadyNowSupported and the
        // communicator on each visibility change.
        applicationVisibilityTracker.addListener(new AIVAppStateListener(), 0L);
    }

    public void reinitializeOnIdentityChange(@Nonnull final ReadyNowCommunicator readyNowCommunicator,
                                             final boolean isReadyNowGlobalSupported) {
        // The new communicator is stored before the latch check, and initializeReadyNow may still
        // replace it with the no-op one. This method relies on initialize having completed
        // earlier.
        mReadyNowCommunicator = Preconditions.checkNotNull(readyNowCommunicator, "readyNowCommunicator");
        mInitializationLatch.checkInitialized();
        initializeReadyNow(isReadyNowGlobalSupported);
    }

    public boolean isReadyNowSupported() {
        mInitializationLatch.checkInitialized();
        return mIsReadyNowSupported;
    }

    public boolean isReadyNowSupportedForUser(@Nonnull final Optional<User> currentUser) {
        mInitializationLatch.checkInitialized();
        // True only when support was established at initialization and the given user is present
        // and is either the device primary user or a secondary account the communicator accepts.
        return (mIsReadyNowSupported && validateUserForReadyNow(currentUser));
    }

    public boolean isReadyNowDownload(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        if (!mIsReadyNowSupported) {
            return false;
        }
        // Ownership is decided purely by the owning app package name. When support is off, every
        // download counts as non-ReadyNow.
        return AppUidManager.isReadyNowPackage(userDownload.getOwningAppPackageName());
    }

    public void save(@Nonnull final  UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        // Non-ReadyNow downloads are flagged weakly and dropped here, so the communicator only
        // ever receives ReadyNow downloads from save, delete and reportStatus.
        if (!checkReadyNowDownloadWeakly(userDownload)) {
            return;
        }
        mReadyNowCommunicator.save(userDownload);
    }

    public void delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause deletionCause) {
        mInitializationLatch.checkInitialized();
        if (!checkReadyNowDownloadWeakly(userDownload)) {
            return;
        }
        mReadyNowCommunicator.delete(userDownload, deletionCause);
        // Besides the communicator delete, records the ASIN, owner id and profile id with the
        // suggestions manager so the item is marked not to be downloaded.
        mReadyNowSuggestionsManager.reportDoNotDownload(userDownload.getAsin(), userDownload.getOwnerId(), userDownload.getProfileId());
    }

    public void reportStatus(@Nonnull final UserDownload userDownload, final ReportState reportState) {
        mInitializationLatch.checkInitialized();
        if (!checkReadyNowDownloadWeakly(userDownload)) {
            return;
        }
        mReadyNowCommunicator.reportStatus(userDownload, reportState);
    }

    public void reportEnqueueFailed(@Nonnull final Optional<String> errorMessage) {
        mInitializationLatch.checkInitialized();
        // An absent message sends nothing at all.
        if (errorMessage.isPresent()) {
            mReadyNowCommunicator.reportEnqueueFailed(errorMessage.get());
        }
    }

    public boolean isReadyNowEnabled() {
        mInitializationLatch.checkInitialized();
        // After an unsupported initialization this asks the no-op communicator.
        return mReadyNowCommunicator.isReadyNowEnabled();
    }

    public void setReadyNowEnabled(boolean isReadyNowEnabled) {
        mInitializationLatch.checkInitialized();
        mReadyNowCommunicator.setReadyNowEnabled(isReadyNowEnabled);
    }

    public boolean requestStorage(long minFreeSpaceBytes, @Nonnull final StorageHelper.StorageLocation storageLocation, @Nonnull final Optional<StorageCleanupCallback> callback) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(storageLocation, "location");
        Preconditions.checkNotNull(callback, "callback");
        // Only null checks are made here; the free-space value and the optional callback pass to
        // the communicator unchanged.
        return mReadyNowCommunicator.requestStorage(minFreeSpaceBytes, storageLocation, callback);
    }

    public void releaseReadyNowDownloadLicense(@Nonnull final ReleaseLicenseCallback releaseReadyNowDownloadLicenseCallback) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(releaseReadyNowDownloadLicenseCallback, "callback");
        // Asks the communicator to release exactly one ReadyNow download license; the callback
        // learns which item was released.
        mReadyNowCommunicator.releaseReadyNowDownloadLicenses(1, releaseReadyNowDownloadLicenseCallback);
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    @Override
    public void onDownloadAvailabilityChanged(@Nonnull final UserDownload download) {
    }

    @Override
    public void onDownloadProgressChanged(@Nonnull final UserDownload progressChangedDownload) {
    }

    @Override
    public void onDownloadsAvailabilityChanged(@Nonnull final ImmutableSet<UserDownload> downloads) {
    }

    @Override
    public void onDownloadStateChanged(@Nonnull final UserDownload changedDownload) {
        // Every changed download reaches this method, because getFilterForCallback accepts all.
        // isReadyNowDownload picks the branch, which also requires the latch to be initialized.
        if (isReadyNowDownload(changedDownload)) {
            onReadyNowDownloadStateChanged(changedDownload);
        } else {
            onUserDownloadStateChanged(changedDownload);
        }
    }

    private void onUserDownloadStateChanged(@Nonnull final UserDownload userDownloadChanged) {
        final UserDownloadState state = userDownloadChanged.getState();

        // Report download counts to RN at two cases:
        // 1. When a download job is enqueued.
        // 2. When a download job is deleted.
        final Optional<User> optionalUser = mIdentity.getHouseholdInfo().getCurrentUser();
        // With no current user nothing below runs, including the ERROR license release and the
        // per-ASIN deletion-count reset.
        if (!optionalUser.isPresent()) {
            return;
        }

        // A DOWNLOADING state at exactly 0% counts as a fresh enqueue. For example, a download
        // entering DOWNLOADING at 0.0 triggers a count report, while later progress at 12% does
        // not.
        if ((UserDownloadState.DOWNLOADING == state && userDownloadChanged.getPercentage() == 0.0f)
            || state == UserDownloadState.DELETED) {
            final User currentUser = optionalUser.get();
            // Recounts every download type from the download manager rather than adjusting a
            // running total, so the reported counts reflect the current stored downloads.
            final Map<UserDownloadType, Integer> downloadCounts = getDownloadCountsWithoutReadyNow(currentUser);
            mReadyNowCommunicator.reportDownloadCounts(downloadCounts, currentUser);
        } else if (userDownloadChanged.getState() == UserDownloadState.ERROR) {
            // Non-ReadyNow errors may free a ReadyNow license; see requestLicenseIfApplicable.
            requestLicenseIfApplicable(userDownloadChanged);
        }

        // Resets the deletion count when we finally get either a Deleted or Downloaded state to move on
        if (mRetryConfig.hasDeletedForRetry(userDownloadChanged.getAsin())
            && (state == UserDownloadState.DELETED || state == UserDownloadState.DOWNLOADED)) {
            mRetryConfig.resetNumDeletions(userDownloadChanged.getAsin());
        }
    }

    private void onReadyNowDownloadStateChanged(@Nonnull final UserDownload changedDownload) {
        // Queued, paused and waiting states are told apart by percentage: exactly 0% maps to
        // ENQUEUE_SUCCESS and above 0% maps to DOWNLOAD_PAUSED. A negative percentage matches
        // neither, so nothing is reported.
        final UserDownloadState state = changedDownload.getState();

        // Case (1):        Report ENQUEUE_SUCCESS while no data has been downloaded yet.
        if (state == UserDownloadState.QUEUED && changedDownload.getPercentage() == 0.0f) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.ENQUEUE_SUCCESS);
        } else if (state == UserDownloadState.PAUSED && changedDownload.getPercentage() == 0.0f) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.ENQUEUE_SUCCESS);
        } else if (state == UserDownloadState.WAITING && changedDownload.getPercentage() == 0.0f) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.ENQUEUE_SUCCESS);

            // Case (2):        Report DOWNLOAD_SUCCESS when done downloading.
        } else if (state == UserDownloadState.DOWNLOADED) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_SUCCESS);
            // The retry attempt counter is a single value in the retry config, not one per
            // download. A success on any ReadyNow download therefore resets it for all of them.
            mRetryConfig.resetRetryAttempt();
        } else if (state == UserDownloadState.DOWNLOADING) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_IN_PROGRESS);

           // Case (3):     Report DOWNLOAD_PAUSED when a partially downloaded item is not progressing.
        } else if (state == UserDownloadState.QUEUED && changedDownload.getPercentage() > 0.0f) {
                mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_PAUSED);
        } else if (state == UserDownloadState.PAUSED && changedDownload.getPercentage() > 0.0f) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_PAUSED);
        } else if (state == UserDownloadState.WAITING && changedDownload.getPercentage() > 0.0f) {
            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_PAUSED);

       } else if (state == UserDownloadState.DELETED) {
            // A deletion only resets the retry counter; no status is sent to ReadyNow for it.
            mRetryConfig.resetRetryAttempt();
            // Handles error and retries with sensitivity to the retry number and errorCode thrown
        } else if (state == UserDownloadState.ERROR) {
            // Example with a retry limit of 3: errors seen at attempts 0, 1 and 2 are swallowed
            // and increment the counter. The next error, at attempt 3, is reported as
            // DOWNLOAD_FAILED. Error codes in the no-retry set are reported immediately, whatever
            // the attempt count.
            final Set<String> noRetryErrorCodes = mDownloadQueueConfig.getRetryErroredDownloadErrorCodeBlacklist();
            // Errors in the no-retry list, or past the retry limit, are reported to RN as failed
            if (!changedDownload.getErrorCode().isPresent()) {
                // If this weak failure returns, the if-chain ends and the download is reported as
                // DOWNLOAD_FAILED below.
                Preconditions2.failWeakly("DWNLD RN Error code is missing for errored download: %s", changedDownload);
            } else if (!noRetryErrorCodes.contains(changedDownload.getErrorCode().get().getName()) && mRetryConfig.getRetryAttempt() < mRetryConfig.getRetryLimit()) {
                DLog.warnf("DWNLD RN download %s is in a retry-able error state with %d retries left",
                        changedDownload, (mRetryConfig.getRetryLimit() - mRetryConfig.getRetryAttempt()));
                // The early return keeps DOWNLOAD_FAILED from being sent, leaving the download in
                // its retry-able state.
                mRetryConfig.incrementRetryAttempt(); // let this go unsent to RN for retry
                return;
            }

            mReadyNowCommunicator.reportStatus(changedDownload, ReportState.DOWNLOAD_FAILED);
        }
    }

    /**
     * The map always holds an entry for each UserDownloadType, with 0 for types the user has none
     * of. Each type costs one separate filtered query.
     */
    private Map<UserDownloadType, Integer> getDownloadCountsWithoutReadyNow(User currentUser) {
        final UserDownloadManager userDownloadManager = UserDownloadManager.getInstance();
        final Map<UserDownloadType, Integer> downloadCounts = new HashMap<>();
        // for every download type, count the user's downloads that are not ReadyNow downloads
        for (final UserDownloadType type : UserDownloadType.values()) {
            downloadCounts.put(type, userDownloadManager.getDownloads(new TypeBasedWithoutReadyNowDownloadFilter(currentUser, type)).size());
        }
        return downloadCounts;
    }

    @Override
    public ImmutableSet<User> getListeningUsers() {
        // Listens for the current user only; with no current user the set is empty.
        return ImmutableSet.copyOf(mIdentity.getHouseholdInfo().getCurrentUser().asSet());
    }

    @Override
    @Nonnull
    public Predicate<UserDownload> getFilterForCallback() {
        // Accepts every download; onDownloadStateChanged does its own routing.
        return Predicates.alwaysTrue();
    }

    private void initializeReadyNow(final boolean isReadyNowGlobalSupported) {
        final Optional<User> optionalUser = mIdentity.getHouseholdInfo().getCurrentUser();

        // All four must hold: the global flag, a valid user, an installed ReadyNow package, and a
        // device without the kids edition flag.
        if (isReadyNowGlobalSupported && validateUserForReadyNow(optionalUser)
                && mAppUidManager.isReadyNowInstalled() && !mDeviceProperties.isKidsEditionDevice()) {
            DLog.logf("DWNLD RN ReadyNow is installed and supported on device");
            mIsReadyNowSupported = true;
        } else {
            // The condition values are recomputed for this log line, so validateUserForReadyNow
            // queries the original communicator a second time.
            DLog.logf("DWNLD RN Disabling readyNow support: ReadyNow supported : %b ReadyNow supported for user: %b Installed : %b  Kids Edition flag : %b",
                    isReadyNowGlobalSupported, validateUserForReadyNow(optionalUser), mAppUidManager.isReadyNowInstalled(), mDeviceProperties.isKidsEditionDevice());
            // Disable ready now communicator when ReadyNow supported is disabled.
            mReadyNowCommunicator.setReadyNowEnabled(false);
            mReadyNowCommunicator = new NoOpReadyNowCommunicator();
        }
        // Runs on whichever communicator survived, real or no-op, so the event reporter is handed
        // to it in both cases.
        mReadyNowCommunicator.initialize(mUserDownloadEventReporter);
    }

    private boolean validateUserForReadyNow(@Nonnull Optional<User> optionalUser) {
        // Compares the whole Optional with the device primary user's Optional. The communicator is
        // asked about secondary accounts, with the user's child flag, only when that comparison
        // fails.
        return optionalUser.isPresent() &&
                (optionalUser.equals(mIdentity.getHouseholdInfo().getDevicePrimaryUser()) ||
                mReadyNowCommunicator.isSecondaryAccountSupported(optionalUser.get().isChild()));
    }

    /**
     * Method used to release metadata for Readynow downloads that are synced in only when
     * ERROR due to NO_AVAILABLE_DOWNLOAD_RIGHTS is reported
     * @param errorChangedUserDownload UserDownload about which error was reported
     */
    private void requestLicenseIfApplicable(UserDownload errorChangedUserDownload) {
        // Without an error code nothing can be matched; the missing code is raised in weak mode
        // and the method returns.
        if (!errorChangedUserDownload.getErrorCode().isPresent()) {
            Throwables2.propagateIfWeakMode("Download", "Error Code is missing for Errored download job");
            return;
        }
        // only release the license and delete the metadata for NO_AVAILABLE_DOWNLOAD_RIGHTS errors
        final MediaErrorCode mediaErrorCode = errorChangedUserDownload.getErrorCode().get();
        // Only NO_AVAILABLE_DOWNLOAD_RIGHTS leads to a release; other errors are ignored here.
        if (mediaErrorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS) {
            // The per-ASIN deletion limit caps how many license releases one repeatedly failing
            // download can cause. The count is cleared in onUserDownloadStateChanged on DELETED or
            // DOWNLOADED.
            if (mRetryConfig.belowDeletionLimit(errorChangedUserDownload.getAsin())) {
                // Releases one ReadyNow license, not this download's. The callback then deletes
                // the local download matching whatever ReadyNow id comes back.
                releaseReadyNowDownloadLicense(new ReleaseReadyNowDownloadLicenseCallback());
                mRetryConfig.incrementNumDeletions(errorChangedUserDownload.getAsin());
            }
        }
    }

    private boolean checkReadyNowDownloadWeakly(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // Returns whether the download is a ReadyNow download; checkStateWeakly reports a mismatch
        // with this message.
        return Preconditions2.checkStateWeakly(isReadyNowDownload(userDownload), "DWNLD RN This is not a ReadyNow download: %s", userDownload);
    }

    /** Listens for app foreground, sync delete downloads removed by ReadyNow
     */
    private class AIVAppStateListener implements ApplicationVisibilityTracker.ApplicationStateListener {
        @Override
        public void onApplicationStateChanged(@Nonnull final ApplicationVisibility prevState, @Nonnull final ApplicationVisibility state) {
            Preconditions.checkNotNull(prevState, "oldState");
            Preconditions.checkNotNull(state, "newState");
            DLog.logf("DWNLD RN old state : %s, new state : %s", prevState, state);

            // With support off, visibility changes neither register receivers nor sync.
            if (!mIsReadyNowSupported) {
                DLog.devf("DWNLD RN ReadyNow isn't supported.");
                return;
            }
            // Only a real move between foreground and background goes further.
            if (prevState.isAppInForeground() == state.isAppInForeground()) {
                // No change in foreground/background state
                DLog.devf("DWNLD RN Device state changed but AIV hasn't moved between foreground and background");
                return;
            }
            if (state.isAppInForeground()) {
                mReadyNowCommunicator.registerDeleteBroadcastReceiver();
                DLog.logf("DWNLD RN Syncing AIV downloads DB with RN cache.");
                // The sync runs on its own thread because it blocks until the download manager is
                // initialized.
                ProfiledThread.startFor(new RemoveDownloadsDeletedByReadyNow(), "RemoveDownloadsDeletedByReadyNow");
            } else {
                // Going to the background only unregisters the receiver; no sync runs.
                mReadyNowCommunicator.unregisterDeleteBroadcastReceiver();
            }
        }
    }

    /** Runs a thread to check for deleted downloads only.
     */
    private class RemoveDownloadsDeletedByReadyNow implements Runnable {
        @Override
        public void run() {
            // Wait for the download manager to be initialized before syncing downloads
            UserDownloadManager.getInstance().waitOnInitializationUninterruptibly();
            // Example: after a sync at cache time 500, a cache time of 500 skips the check, while
            // 700 runs it and stores 700.
            final long cacheLastUpdatedTime = mReadyNowCommunicator.getLastCacheUpdateTime();
            if (mLastRNSyncTime >= cacheLastUpdatedTime) {
                DLog.logf("DWNLD RN cache has not been updated since last time");
                return;
            }
            DLog.logf("DWNLD RN checking for download removed by ReadyNow");
            mReadyNowCommunicator.checkForDownloadsRemovedByReadyNow();
            // Stored only after the check finishes, so a sync interrupted by an exception is
            // retried on the next foreground.
            mLastRNSyncTime = cacheLastUpdatedTime;
        }
    }

    /**
     * Filter that gets only the non-ReadyNow downloads of the given user and type
     */
    private class TypeBasedWithoutReadyNowDownloadFilter extends UserDownloadFilter {
        private final User user;
        private final UserDownloadType type;

        TypeBasedWithoutReadyNowDownloadFilter(@Nonnull final User user, @Nonnull final UserDownloadType type) {
            this.user = Preconditions.checkNotNull(user, "user");
            this.type = Preconditions.checkNotNull(type, "type");
        }

        @Override
        public boolean apply(@Nonnull final UserDownload download) {
            // Keeps a download only if it is not ReadyNow-owned, belongs to the user's account id
            // and has exactly the requested type.
            return (!isReadyNowDownload(download))
                    && download.getOwnerId().equals(user.getAccountId())
                    && type == download.getType();
        }
    }

    /** Filters user download with matching ReadyNow Id.
     */
    private static class ReadyNowIdFilter extends UserDownloadFilter {
        private long mReadyNowDownloadId;

        ReadyNowIdFilter(long readyNowDownloadId) {
            mReadyNowDownloadId = readyNowDownloadId;
        }

        @Override
        public boolean apply(@Nonnull final UserDownload userDownload) {
            // Matches by parsing the owning app's specific id as a long. An absent id is no match,
            // and a non-numeric id is raised in weak mode and is also no match.
            final Optional<String> appSpecificId = userDownload.getOwningAppSpecificId();
            if (appSpecificId.isPresent()) {
                try {
                    return Long.parseLong(appSpecificId.get()) == mReadyNowDownloadId;
                } catch (NumberFormatException nfe) {
                    Throwables2.propagateIfWeakMode("DWNLD RN", nfe);
                }
            }
            return false;
        }
    }

    /** Just a dummy storage callback for RequestStorage call.
     */
    private static class ReadyNowStorageCleanupCallback implements StorageCleanupCallback {

        /**
         * Only logs the cleanup result; nothing else reacts to it.
         */
        @Override
        public void onCleanupComplete() {
            DLog.logf("DWNLD RN ReadyNow indiciated clean up for requestStorage completed successfully");
        }

        @Override
        public void onCleanupFailed() {
            DLog.warnf("DWNLD RN ReadyNow failed to clean up its cache");
        }
    }

    private static class ReleaseReadyNowDownloadLicenseCallback implements ReleaseLicenseCallback {
        @Override
        public void onItemDeleteComplete(long readyNowId, boolean hasError) {
            final UserDownloadManager userDownloadManager = UserDownloadManager.getInstance();
            // The callback can arrive before the download manager has loaded its downloads, so the
            // lookup waits for initialization first.
            userDownloadManager.waitOnInitializationUninterruptibly();
            final Optional<UserDownload> optionalUserDownload = userDownloadManager.getDownload(new ReadyNowIdFilter(readyNowId));
            if (optionalUserDownload.isPresent()) {
                // The deletion cause marks this as an automatic license release rather than a user
                // action.
                userDownloadManager.delete(optionalUserDownload.get(), DeletionCause.AUTOMATIC_RELEASE_LICENSE);
            } else {
                DLog.warnf("DWNLD RN The metadata for ReadyNow download %s doesn't exist.", readyNowId);
            }
        }

        /**
         * No work is needed once the whole delete operation ends; per-item handling happens in
         * onItemDeleteComplete.
         */
        @Override
        public void onDeleteOperationComplete() {
        }
    }
}
