/*
 * Runs one download sync pass for the current account: it collects that account's downloads in
 * syncable states, sends them through the sync helper, and applies each returned entry action to
 * the matching local download. Disable, retry, license-refresh and expired-content actions are
 * built lazily and cached per DownloadSyncType in mSyncActionMap, which is rebuilt at the start of
 * each pass. Queue, delete and display-message actions are built anew for each entry. After the
 * entries run, the cached actions are completed with a TTL taken from the server's
 * minutes-to-next-sync, the next sync epoch is stored in SyncServiceConfig, and an expedited
 * follow-up request may be scheduled. shouldAttemptSync reads that stored epoch to decide whether
 * the next pass is due, and Factory wires the collaborators together, including a single-thread
 * scheduled executor.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonSyncHelper;
import com.amazon.avod.service.charon.CharonSyncServiceClient;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.autodownloads.AutoDownloadsConfig;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The class that encapsulates the download sync logic.
 * Initializes different flows to execute based on the response received from Charon API.
 * 
 * Can perform sync actions (Queue, Refresh License, Retry, Disable, Delete or Display Message) to the downloads.
 * In addition, it also controls how many minutes to wait before the next sync can happen.
 */
public class CharonSyncWorkflow {
    /**
     * A REFRESH entry is turned into a RETRY action when the download's on-disk error code is one
     * of these two; a REFRESH with any other error code, or with none, becomes a LICENSE_REFRESH.
     */
    private static final ImmutableList<MediaErrorCode> RETRIABLE_ERROR_CODES =
        ImmutableList.of(DownloadErrorCode.NO_SERVER_ENTITLEMENTS, ServiceErrorCode.DOWNLOAD_NOT_OWNED);
    // The downloads in states other than these wouldn't be synced.
    public static final ImmutableSet<UserDownloadState> SUPPORTED_STATE_TO_SYNC =
            ImmutableSet.of(UserDownloadState.DOWNLOADING, UserDownloadState.DOWNLOADED, UserDownloadState.ERROR,
                            UserDownloadState.PAUSED, UserDownloadState.QUEUED, UserDownloadState.WAITING);

    private final Context mContext;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final UserDownloadManager mUserDownloadManager;
    private final AndroidIdentity mIdentity;
    private final SharedPreferences mSharedPreferences;
    private final CharonSyncHelper mCharonSyncHelper;
    private final SyncServiceConfig mSyncServiceConfig;
    private final UserDownloadEventReporter mEventReporter;
    /**
     * Used only to schedule mPaginationRequestRunnable when the next sync is due well before the
     * background timer would fire.
     */
    private final ScheduledExecutorService mScheduledExecutorService;
    /**
     * Supplies the account id that selects which downloads are sent, and is the user passed to
     * getSyncResponse.
     */
    private final User mCurrentUser;
    private final ExternalSyncActionFactory mExternalSyncActionFactory;
    /**
     * Holds at most one action per type for the current pass. It is null until resetSyncActionList
     * runs, is replaced at the start of each performSyncWorkflow, and is cleared at its end. It is
     * package-private, so code in this package can read or swap it.
     */
    @Nullable
    Map<DownloadSyncType, DownloadSyncAction> mSyncActionMap = null;
    /**
     * A named null passed as the download argument when a queue action runs, because queue entries
     * are handled without looking up a local download.
     */
    private static final UserDownload NULL_USER_DOWNLOAD_PLACEHOLDER = null;

    /**
     * Package-private; Factory.createWorkflow calls it. Every dependency is null-checked here, so
     * a missing collaborator fails at construction instead of partway through a sync.
     */
    CharonSyncWorkflow(@Nonnull final Context context,
                       @Nonnull final UserDownloadManager userDownloadManager,
                       @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                       @Nonnull final NetworkConnectionManager networkConnectionManager,
                       @Nonnull final AndroidIdentity identity, @Nonnull final SharedPreferences sharedPreferences,
                       @Nonnull final CharonSyncHelper charonSyncHelper,
                       @Nonnull final SyncServiceConfig syncServiceConfig,
                       @Nonnull final ScheduledExecutorService scheduledExecutorService,
                       @Nonnull final User currentUser,
                       @Nonnull final ExternalSyncActionFactory externalSyncActionFactory) {
        mContext = Preconditions.checkNotNull(context, "context");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mSharedPreferences = Preconditions.checkNotNull(sharedPreferences, "sharedPreferences");
        mCharonSyncHelper = Preconditions.checkNotNull(charonSyncHelper, "charonSyncHelper");
        mEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mScheduledExecutorService = Preconditions.checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mCurrentUser = Preconditions.checkNotNull(currentUser, "currentUser");
        mExternalSyncActionFactory = Preconditions.checkNotNull(externalSyncActionFactory, "externalSyncActionFactory");
    }

    /**
     * Method used to start the sync workflow.
     */ 
    void performSyncWorkflow(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");
        DLog.logf("DWNLD Charon Sync Workflow started");
        reportSyncWorkflowStart(syncTrigger);
        final long minimumSyncActionTtlMillis = mSyncServiceConfig.getMinimumSyncActionTtlMillis();
        final long minimumMinutesToNextSync = mSyncServiceConfig.getMinimumMinutesToNextSync();
        // Starts at the configured minimum. This is the interval used when no response arrives,
        // and it is raised only by a larger server value.
        long minutesToNextSync = minimumMinutesToNextSync;
        resetSyncActionList();//Needs to reset this list for each sync event
        // Storing the next sync time before the network call means that shouldAttemptSync holds
        // off for at least the minimum interval even if this pass gets no response or throws
        // later. The value is overwritten with the final interval only if the pass completes
        // below.
        setNextCharonSyncTime(minutesToNextSync);
        // nanoTime is monotonic, so the completion duration is unaffected by wall-clock changes
        // during the pass.
        final long downloadSyncStartTime = System.nanoTime();

        // Only the current account's downloads whose state is in SUPPORTED_STATE_TO_SYNC are
        // included. This same set is reused below for expired-content cleanup.
        final ImmutableSet<UserDownload> userDownloadsToSync =
            mUserDownloadManager.getDownloads(getDownloadFilterToSyncForOwnerId(mCurrentUser.getAccountId()));
        // Reports the number of downloads sent, including zero when the user has none in a
        // syncable state.
        new ValidatedCounterMetricBuilder(CharonMetrics.DOWNLOAD_SYNC_ITEM_COUNT)
            .addNameParameter(CharonApiName.SYNC).setIncrementValue(userDownloadsToSync.size()).report();

        final Optional<CharonSyncServiceClient.SyncResponse> response =
                mCharonSyncHelper.getSyncResponse(userDownloadsToSync, mCurrentUser);

        // With an absent response, no entry actions, cleanup or display messages run. The
        // connectivity-gated finishing steps below still run with the minimum interval.
        if (response.isPresent()) {
            minutesToNextSync = response.get().getMinutesToNextSync();

            // A value equal to the minimum is also reported as unexpected. For example, with a
            // minimum of 60, a server value of 30 is reported and replaced by 60, a value of 60 is
            // reported and stays 60, and a value of 90 is used as is.
            if (minutesToNextSync <= minimumMinutesToNextSync) {
                // ensure we never set the sync interval below the configured minimum
                mEventReporter.reportUnexpectedMinutesToNextSync(minutesToNextSync);
                minutesToNextSync = minimumMinutesToNextSync;
            }

            final ImmutableList<SyncEntryAction> actionList = response.get().getResults();
            // Entry actions run before expired-content cleanup, and cleanup re-reads each download
            // from disk, so it sees the state the entry actions left behind. Display messages are
            // applied last.
            performCharonSyncActions(actionList, minimumSyncActionTtlMillis);
            // perform any required cleanup of expired content
            performExpiredDownloadCleanup(userDownloadsToSync, minimumSyncActionTtlMillis);
            performDisplayMessageSyncActions(actionList, minimumSyncActionTtlMillis);
            DLog.logf("DWNLD Charon Sync Workflow complete");
        } else {
            DLog.warnf("DWNLD No response received from Charon API");
        }

        //Needs to have network connection and SSO token to perform refresh license action
        if (mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses()) {
            // Every cached action receives the final interval as its TTL in milliseconds; for
            // example, 90 minutes becomes 5,400,000 ms. When this guard fails, no cached action is
            // completed, the next sync time keeps the value stored at the start, and no end or
            // duration metrics are sent.
            completeAllSyncActions(TimeUnit.MINUTES.toMillis(minutesToNextSync));
            updateNextCharonSyncTime(minutesToNextSync, syncTrigger);
            reportSyncWorkflowEnd(syncTrigger);
            reportSyncWorkflowCompletionDuration(syncTrigger, downloadSyncStartTime);
        }
        // Runs whether or not the guard passed, so no cached action carries over to another pass.
        mSyncActionMap.clear();
    }

    /**
     * Completes only the actions cached in mSyncActionMap, that is, disable, retry, license
     * refresh and expired-content cleanup. Queue, delete and display-message actions complete
     * themselves where they run. Each cached action gets updateSyncTTL before onSyncCompleted, so
     * the completion sees the new TTL. The parameter receives the next-sync interval, not the
     * configured minimum.
     */
    private void completeAllSyncActions(@Nonnegative long minimumSyncActionTtlMillis) {
        // Sync complete should be called after all applicable downloads have been synced to perform clean up
        if (mSyncActionMap.isEmpty()) {
            //In case of the whole workflow, if no sync action(s) get initiated, it is not an error.
            return;
        }
        // HashMap iteration order is unspecified, so the cached actions are completed in no fixed
        // order.
        for (final DownloadSyncAction downloadSyncAction : mSyncActionMap.values()) {
            downloadSyncAction.updateSyncTTL(minimumSyncActionTtlMillis);
            downloadSyncAction.onSyncCompleted();
        }
    }

    /**
     * For each entry, NO_ACTION is counted and skipped. Otherwise the entry's user is resolved in
     * the household and, if registered, the download for that title and owner is looked up.
     * DOWNLOAD and DELETE go to their own handlers. Every other type is applied only when a local
     * download exists; it is re-read from disk, and the cached action is chosen by its current
     * error code.
     */
    private void performCharonSyncActions(@Nonnull final ImmutableList<SyncEntryAction> actionList, @Nonnegative final long minimumSyncActionTtlMillis) {
        long noActionCount = 0;
        for (final SyncEntryAction syncEntryAction : actionList) {
            final SyncEntryAction.ActionType actionType = syncEntryAction.getActionType();
            DLog.logf("DWNLD Sync: need to perform %s action for %s", actionType, syncEntryAction.getTitleId());
            if (actionType.equals(SyncEntryAction.ActionType.NO_ACTION)) {
                ++noActionCount;
                // nothing for us to do here...
                continue;
            }
            // An unregistered user leaves userDownload absent. In that case DELETE reports an
            // unexpected action and other non-queue types are skipped, but DOWNLOAD still proceeds
            // with the absent user.
            final Optional<User> user =
                mIdentity.getHouseholdInfo().getRegisteredUser(syncEntryAction.getUserId());
            Optional<UserDownload> userDownload = Optional.absent();
            if (user.isPresent()) {
                userDownload =
                    mUserDownloadManager.getDownloadForAsin(syncEntryAction.getTitleId(), UserDownloadFilter
                        .newOwnerIdFilter(syncEntryAction.getUserId()));
            }
            // The reason is reported before dispatch, so it is recorded even when no local
            // download is found for the entry.
            reportSyncActionReason(syncEntryAction);

            if (actionType.equals(SyncEntryAction.ActionType.DOWNLOAD)) {
                performQueueDownloadSyncAction(user, syncEntryAction, QueueCause.SYNC_QUEUE, minimumSyncActionTtlMillis);
            } else if (actionType.equals(SyncEntryAction.ActionType.DELETE)) {
                performDeleteDownloadSyncAction(userDownload, minimumSyncActionTtlMillis, syncEntryAction.getReason());
            } else if (userDownload.isPresent()) {
                //Find the latest copy on the disk and update the sync actions based on that
                Optional<UserDownload> diskUserDownload =
                        mUserDownloadManager.getDownload(UserDownloadFilter.matches(userDownload.get()));
                if (diskUserDownload.isPresent()) {
                    // A download with no error code passes null here, which always yields
                    // LICENSE_REFRESH for a REFRESH entry.
                    final Optional<DownloadSyncAction> downloadSyncAction =
                            getDownloadSyncAction(
                                    actionType,
                                    diskUserDownload.get().getErrorCode().orNull(),
                                    minimumSyncActionTtlMillis);
                    if (downloadSyncAction.isPresent()) {
                        // When the cached action declines, only a skip metric is sent for this
                        // entry. The action is still completed at the end of the pass through
                        // completeAllSyncActions.
                        if (downloadSyncAction.get().shouldAttemptSync()) {
                            downloadSyncAction.get().performSyncActionIfNeeded(diskUserDownload.get());
                        } else {
                            UserDownloadEventReporter.reportCharonSyncSkippingPmet(CharonMetrics.CharonSyncSkippingType.SYNC_ACTION);
                        }
                    }
                }
                else {
                    // this should not happen, UserDownload must be on the disk
                    Preconditions2.failWeakly("UserDownload is missing from the disk %s", userDownload);
                }
            }
        }
        // Sent once per pass, even when no entry was NO_ACTION.
        new ValidatedCounterMetricBuilder(CharonMetrics.NO_ACTION_SYNC_ACTION_COUNT)
            .addNameParameter(CharonApiName.SYNC).setIncrementValue(noActionCount).report();
    }

    /**
     * Any entry carrying a reason reports the action and reason together. Without a reason, only
     * DELETE and DISABLE are counted as a missing-reason error; other types report nothing.
     */
    private void reportSyncActionReason(@Nonnull final SyncEntryAction syncEntryAction) {
        if (syncEntryAction.getReason().isPresent()) {
            mEventReporter.reportDownloadSyncActionAndReason(syncEntryAction.getActionType(), syncEntryAction.getReason().get());
            return;
        }

        final SyncEntryAction.ActionType actionType = syncEntryAction.getActionType();

        final boolean isReasonExpected = actionType == SyncEntryAction.ActionType.DELETE
                || actionType == SyncEntryAction.ActionType.DISABLE;
        if (isReasonExpected) {
            UserDownloadEventReporter.reportCharonSyncActionErrorPmet(CharonSyncErrorType.REASON_MISSING, actionType);
        }
    }

    /**
     * Must run before getSyncActionInstance or performExpiredDownloadCleanup, both of which
     * dereference mSyncActionMap.
     */
    void resetSyncActionList() {
        mSyncActionMap = new HashMap<DownloadSyncType, DownloadSyncAction>();
    }

    /**
     * Method used to enforce expired content cleanup.
     */
    void performExpiredDownloadCleanup(@Nonnull final ImmutableSet<UserDownload> userDownloadsToSync,
            @Nonnegative final long minimumSyncActionTtlMillis) {
        // Taken from the cache, so this same instance is completed with the new TTL in
        // completeAllSyncActions. It is skipped when no downloads were sent or when the action
        // declines to sync.
        final DownloadSyncAction syncAction =
            getSyncActionInstance(DownloadSyncType.DELETE_EXPIRED_CONTENT, minimumSyncActionTtlMillis);
        if (!userDownloadsToSync.isEmpty() && syncAction.shouldAttemptSync()) {
            performRegularSyncActions(userDownloadsToSync, ImmutableList.of(syncAction));
        }
    }
    
    /**
     * Applies every action to every download. Each download is re-read from disk before each
     * action, so an action sees the state left by the previous one, and a download no longer found
     * is skipped for that action.
     */
    private void performRegularSyncActions(@Nonnull final ImmutableSet<UserDownload> userDownloadsToSync,
            @Nonnull final List<DownloadSyncAction> requiredActions) {
        if (requiredActions.isEmpty()) {
            // No need to sync, exit early
            return;
        }
        DLog.logf("DWNLD Downloads syncing for actions %s", requiredActions.toString());
        
        for (final UserDownload userDownload : userDownloadsToSync) {
            for (final DownloadSyncAction requiredAction : requiredActions) {
                Optional<UserDownload> optionalDisToRecheckUserDownload =
                        mUserDownloadManager.getDownload(UserDownloadFilter.matches(userDownload));
                if (optionalDisToRecheckUserDownload.isPresent()) {
                    requiredAction.performSyncActionIfNeeded(optionalDisToRecheckUserDownload.get());
                }
            }
        }
    }

    /**
     * Builds a new, uncached delete action for each entry. onSyncCompleted runs even when
     * shouldAttemptSync declines. An absent download only reports an unexpected DELETE, and no
     * action is built.
     */
    private void performDeleteDownloadSyncAction(@Nonnull final Optional<UserDownload> userDownload,
                                                 @Nonnegative final long minTTL,
                                                 @Nonnull final Optional<String> reason) {
        if (userDownload.isPresent()) {
            final DeleteDownloadSyncAction deleteDownloadSyncAction = getDeleteDownloadSyncAction(minTTL, reason);
            if (deleteDownloadSyncAction.shouldAttemptSync()) {
                deleteDownloadSyncAction.performSyncAction(userDownload.get());
            }
            // Sync complete should always be called
            deleteDownloadSyncAction.onSyncCompleted();
        } else {
            mEventReporter.reportUnexpectedSyncAction(SyncEntryAction.ActionType.DELETE);
        }
    }

    /**
     * Package-private so it can be overridden. The entry's reason is handed to the action
     * unchanged, and minTTL is the configured minimum, not the server interval.
     */
    DeleteDownloadSyncAction getDeleteDownloadSyncAction(@Nonnegative final long minTTL, @Nonnull final Optional<String> reason) {
        final DownloadSyncReporter downloadSyncReporter = new DownloadSyncReporter(DownloadSyncType.DELETE, mEventReporter);
        return new DeleteDownloadSyncAction(downloadSyncReporter, mSharedPreferences, minTTL, reason);
    }

    /**
     * Skips entries that have no messages, whose user is not registered in the household, or whose
     * title has no local download for that owner. One reporter is shared across entries and a new
     * action is built for each matching entry. Only the last action built receives
     * onSyncCompleted.
     */
    void performDisplayMessageSyncActions(@Nonnull final ImmutableList<SyncEntryAction> actionList,
            @Nonnegative final long minimumSyncActionTtlMillis) {
        // Returns before any reporter is built, so an empty response sends no display-message
        // metrics.
        if (actionList.isEmpty()) {
            return;
        }

        final DownloadSyncReporter downloadSyncReporter = new DownloadSyncReporter(DownloadSyncType.DISPLAY_MESSAGE, mEventReporter);
        DownloadSyncAction downloadDisplayMessageSyncAction = null;
        for (final SyncEntryAction syncEntryAction : actionList) {
            if (syncEntryAction.getDownloadDisplayMessages().isEmpty()) {
                continue;
            }

            final Optional<User> user = mIdentity.getHouseholdInfo().getRegisteredUser(syncEntryAction.getUserId());
            if (!user.isPresent()) {
                continue;
            }

            Optional<UserDownload> userDownload = mUserDownloadManager.getDownloadForAsin(syncEntryAction.getTitleId(), UserDownloadFilter
                    .newOwnerIdFilter(syncEntryAction.getUserId()));

            if (userDownload.isPresent()) {
                downloadDisplayMessageSyncAction =
                        getDownloadDisplayMessageSyncAction(syncEntryAction, downloadSyncReporter, minimumSyncActionTtlMillis);
                downloadDisplayMessageSyncAction.performSyncAction(userDownload.get());
            }
        }

        if (downloadDisplayMessageSyncAction != null) {
            // Sync complete should always be called
            downloadDisplayMessageSyncAction.onSyncCompleted();
        }
    }

    /**
     * Returns silently, without a skip metric, when auto downloads are disabled. Otherwise the
     * external factory builds the action from the possibly absent user, the title id and the queue
     * cause, and onSyncCompleted runs whether or not the sync was attempted.
     */
    private void performQueueDownloadSyncAction(@Nonnull final Optional<User> user,
                                                @Nonnull final SyncEntryAction syncEntryAction,
                                                @Nonnull final QueueCause queueCause,
                                                @Nonnegative final long minimumSyncActionTtlMillis) {
        if (!AutoDownloadsConfig.getInstance().isAutoDownloadsEnabled()) {
            return;
        }
        final DownloadSyncReporter downloadSyncReporter =
                new DownloadSyncReporter(DownloadSyncType.QUEUE_DOWNLOAD, mEventReporter);
        final DownloadSyncAction downloadQueueDownloadAction =
            mExternalSyncActionFactory.newQueueDownloadSyncAction(mSharedPreferences, downloadSyncReporter, user,
                syncEntryAction.getTitleId(), queueCause, minimumSyncActionTtlMillis);

        if (downloadQueueDownloadAction.shouldAttemptSync()) {
            downloadQueueDownloadAction.performSyncAction(NULL_USER_DOWNLOAD_PLACEHOLDER);
        } else {
            UserDownloadEventReporter.reportCharonSyncSkippingPmet(CharonMetrics.CharonSyncSkippingType.SYNC_ACTION);
        }
        // Sync complete should always be called
        downloadQueueDownloadAction.onSyncCompleted();
    }

    /**
     * Package-private hook that builds one display-message action per entry; the TTL passed is the
     * configured minimum.
     */
    @Nonnull
    DownloadDisplayMessageSyncAction getDownloadDisplayMessageSyncAction(@Nonnull final SyncEntryAction syncEntryAction,
            @Nonnull final DownloadSyncReporter downloadSyncReporter, @Nonnegative final long minimumSyncActionTtlMillis) {
        return new DownloadDisplayMessageSyncAction(mUserDownloadManager, syncEntryAction, downloadSyncReporter, mSharedPreferences, minimumSyncActionTtlMillis);
    }

    /**
     * DISABLE maps to DISABLE. REFRESH maps to RETRY when the error code is NO_SERVER_ENTITLEMENTS
     * or DOWNLOAD_NOT_OWNED, and otherwise to LICENSE_REFRESH; for example, a REFRESH with a null
     * error code gives LICENSE_REFRESH. Any other type is reported through failWeakly and returns
     * absent, which the caller treats as nothing to do.
     */
    @Nonnull
    Optional<DownloadSyncAction> getDownloadSyncAction(@Nonnull SyncEntryAction.ActionType actionType,
                                                       @Nullable MediaErrorCode mediaErrorCode,
                                                       @Nonnegative long minimumSyncActionTtlMillis) {
        // Selects appropriate DownloadSyncAction implementation for the sync action requested
        if (actionType.equals(SyncEntryAction.ActionType.DISABLE)) {
            return Optional.of(getSyncActionInstance(DownloadSyncType.DISABLE, minimumSyncActionTtlMillis));
        } else if (actionType.equals(SyncEntryAction.ActionType.REFRESH)
                && mediaErrorCode != null
                && RETRIABLE_ERROR_CODES.contains(mediaErrorCode)) {
            return Optional.of(getSyncActionInstance(DownloadSyncType.RETRY, minimumSyncActionTtlMillis));
        } else if (actionType.equals(SyncEntryAction.ActionType.REFRESH)) {
            return Optional.of(getSyncActionInstance(DownloadSyncType.LICENSE_REFRESH, minimumSyncActionTtlMillis));
        } else {
            Preconditions2.failWeakly("Unsupported action type: %s", actionType.getActionName());
            return Optional.absent();
        }
    }

    /**
     * The TTL is used only when an instance is first built; later calls for the same type return
     * the cached instance unchanged whatever TTL they pass. completeAllSyncActions later
     * overwrites it with updateSyncTTL. Only the four listed types are supported.
     */
    @Nonnull
    DownloadSyncAction getSyncActionInstance(@Nonnull DownloadSyncType downloadSyncType,
                                              @Nonnegative long minimumSyncActionTtlMillis) {
        // Returns a single DownloadSyncAction instance per type for the current sync
        if (!mSyncActionMap.containsKey(downloadSyncType)) {
            switch (downloadSyncType) {
                case DELETE_EXPIRED_CONTENT:
                    // Bound to the household's current user at creation, not to mCurrentUser.
                    mSyncActionMap.put(downloadSyncType,
                                       new DeleteExpiredContentSyncAction(mUserDownloadManager, mSharedPreferences,
                                           new DownloadSyncReporter(DownloadSyncType.DELETE_EXPIRED_CONTENT,
                                           mEventReporter),
                                           mIdentity.getHouseholdInfo().getCurrentUser(),
                                           minimumSyncActionTtlMillis));
                    break;
                case LICENSE_REFRESH:
                    mSyncActionMap.put(downloadSyncType,
                                       new RefreshLicenseSyncAction(mUserDownloadManager,
                                               mSharedPreferences,
                                               mNetworkConnectionManager,
                                               new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH,
                                                       mEventReporter),
                                               minimumSyncActionTtlMillis));
                    break;
                case DISABLE:
                    // The disable action is given NO_SERVER_ENTITLEMENTS, one of
                    // RETRIABLE_ERROR_CODES. A download whose on-disk error code is that one gets
                    // RETRY rather than LICENSE_REFRESH on a later REFRESH entry.
                    mSyncActionMap.put(downloadSyncType,
                                       new DisableDownloadSyncAction(DownloadErrorCode.NO_SERVER_ENTITLEMENTS,
                                               new DownloadSyncReporter(DownloadSyncType.DISABLE, mEventReporter),
                                               mSharedPreferences,
                                               minimumSyncActionTtlMillis));
                    break;
                case RETRY:
                    mSyncActionMap.put(downloadSyncType,
                                       new RetryDisabledDownloadSyncAction(mSharedPreferences, new DownloadSyncReporter(DownloadSyncType.RETRY, mEventReporter), minimumSyncActionTtlMillis));
                    break;
                default:
                    // Reached for DELETE, QUEUE_DOWNLOAD, DISPLAY_MESSAGE or any other type that
                    // callers build outside this cache.
                    throw new IllegalArgumentException(String.format("Unsupported DownloadSyncType:%s",
                                                                      downloadSyncType.name()));
            }
        }
        return mSyncActionMap.get(downloadSyncType);
    }
    /**
     * Sets the next scheduled sync time and submits a pagination request if needed
     * @param minutesToNextSync number of minutes to be added while scheduling the next sync
     */
    private void updateNextCharonSyncTime(@Nonnegative final long minutesToNextSync, final @Nonnull SyncTrigger syncTrigger) {
        // Schedules an expedited request only when the background timer is positive and the
        // interval is under half of it. For example, with a 7200 s timer, 45 minutes (2700 s)
        // schedules the runnable in 45 minutes, while 60 minutes (3600 s) does not; a timer of 0
        // disables scheduling.
        if (mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds() > 0
                && TimeUnit.MINUTES.toSeconds(minutesToNextSync) < mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds()/2) {
            // Initiate an explicit sync when minutesToNextSync < backgroundTimerInSeconds/2
            mScheduledExecutorService.schedule(mPaginationRequestRunnable, minutesToNextSync, TimeUnit.MINUTES);
            DLog.logf("DWNLD SYNC: Sync is scheduled in %d minutes", minutesToNextSync);
        }

        // Replaces the provisional value stored at the start of the pass with the final interval.
        setNextCharonSyncTime(minutesToNextSync);
        DLog.logf("DWNLD minuteToNextSync %s:%d ", syncTrigger.toReportableString(), minutesToNextSync);
        mEventReporter.reportSyncWorkflowMinutesToNextSync(syncTrigger, minutesToNextSync);
        // Calculate the interval between syncs
        final long lastSyncTimeEpoch = mSyncServiceConfig.getLastCharonSyncTimeEpoch();
        final long currentSyncTimeEpoch = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // Reported only when an earlier sync time was recorded and the clock has not moved
        // backwards. For example, last 1000 s and now 4600 s gives 60 minutes; any partial minute
        // is truncated.
        if (lastSyncTimeEpoch > 0 && currentSyncTimeEpoch >= lastSyncTimeEpoch) {
            final long intervalSinceLastSyncInMins = TimeUnit.SECONDS.toMinutes(currentSyncTimeEpoch - lastSyncTimeEpoch);
            mEventReporter.reportSyncWorkflowIntervalMins(syncTrigger, intervalSinceLastSyncInMins);

        }
        // Saved even when no interval was reported, so the next pass measures from this one.
        mSyncServiceConfig.setLastCharonSyncTimeEpoch(currentSyncTimeEpoch);

    }

   /***
    * calculate and convert minutesToNextSync to a time stamp
    * Then store it as next sync time. This is so that we don't need to calculate the target sync time every time
    * we wish to compare it with the current epoch time.
    * @param minutesToNextSync number of minutes until the next sync
    */
    private void setNextCharonSyncTime(@Nonnegative final long minutesToNextSync) {
        // Stored in epoch seconds. For example, now = 1000 s with 60 minutes gives 1000 + 3600 =
        // 4600.
        final long nextSyncEpochTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                                       + TimeUnit.MINUTES.toSeconds(minutesToNextSync);
        mSyncServiceConfig.setNextCharonSyncTimeEpoch(nextSyncEpochTime);
    }

    /**
     * Calculates the next schedule sync time to determine if the sync workflow should be performed or not.
     */
    public boolean shouldAttemptSync() {
        // The sync is due once the current epoch second reaches the stored one. Even when due, it
        // is skipped, with a skip metric, if there is no data connection or licenses cannot be
        // refreshed; this is the same guard performSyncWorkflow uses before completing actions. A
        // pass that is not yet due sends no skip metric.
        final long nextSyncEpochTime = mSyncServiceConfig.getNextCharonSyncTimeEpoch();
        final long currentEpochTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        boolean shouldAttemptSync = (currentEpochTime >= nextSyncEpochTime);

        // The sync workflow is skipped without a data connection or without the ability to refresh licenses
        if (shouldAttemptSync && (!(mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager
                .canRefreshLicenses()))) {
            shouldAttemptSync = false;
            UserDownloadEventReporter.reportCharonSyncSkippingPmet(CharonMetrics.CharonSyncSkippingType.SYNC_WORKFLOW);
        }
        DLog.logf("DWNLD ShouldAttemptSync %b, scheduled sync time: %d", shouldAttemptSync, nextSyncEpochTime);

        return shouldAttemptSync;
    }

    @Nonnull
    private UserDownloadFilter getDownloadFilterToSyncForOwnerId(@Nonnull final String ownerId) {
        // Both filters must match: the owner id and a state in SUPPORTED_STATE_TO_SYNC.
        Preconditions.checkNotNull(ownerId, "ownerId");
        return UserDownloadFilter.and(UserDownloadFilter.newOwnerIdFilter(ownerId),
                UserDownloadFilter.newMatchingStateFilter(SUPPORTED_STATE_TO_SYNC));
    }

    /**
     * Report the completion duration metric for download sync workflow
     * @param syncTrigger trigger for the start of sync
     * @param startTimeInNanos time in nanos when downloadSync Started
     */
    private void reportSyncWorkflowCompletionDuration(@Nonnull final SyncTrigger syncTrigger,
                                                      final long startTimeInNanos) {
        // The conversion truncates; for example, 2,500,000 ns becomes 2 ms.
        final long durationInMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeInNanos);
        DLog.logf("DWNLD Completion Duration %s:%s ", syncTrigger.toReportableString(), durationInMillis);
        mEventReporter.reportSyncWorkflowCompletionDurationMillis(syncTrigger, durationInMillis);
    }

    /**
     * Report Sync Workflow Start
     * @param syncTrigger trigger for the start of sync
     */
    private void reportSyncWorkflowStart(@Nonnull final SyncTrigger syncTrigger) {
        DLog.logf("DWNLD Sync Workflow Start:%s ", syncTrigger.toReportableString());
        mEventReporter.reportSyncWorkflowStart(syncTrigger);
    }

    /**
     * Report Sync Workflow End
     * @param syncTrigger trigger for the start of sync
     */
    private void reportSyncWorkflowEnd(@Nonnull final SyncTrigger syncTrigger) {
        DLog.logf("DWNLD Sync Workflow End:%s ", syncTrigger.toReportableString());
        mEventReporter.reportSyncWorkflowEnd(syncTrigger);
    }

    /**
     * Runnable to fire an explicit sync request
     */
    final Runnable mPaginationRequestRunnable = new Runnable() {
        // Runs on the executor's single thread after the scheduled delay. It launches a sync
        // request for the DOWNLOADS trigger rather than calling performSyncWorkflow directly.
        @Override
        public void run() {
            // Pagination request is always Expedited.
            RequestSyncServiceLauncher.launchExpeditedForTrigger(mContext, SyncTrigger.DOWNLOADS);
        }
    };

    /**
     * A {@link CharonSyncWorkflow} factory class
     */
    public static class Factory {
        /**
         * Source of the connection manager, identity and service client passed to every workflow
         * it builds.
         */
        private final DownloadSharedComponents mSharedComponents;
        private final UserDownloadManager mDownloadManager;

        public Factory(@Nonnull final DownloadSharedComponents sharedComponents,
                       @Nonnull final UserDownloadManager downloadManager) {
            mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
            mDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        }

        @Nonnull
        CharonSyncWorkflow createWorkflow(@Nonnull final Context context,
                                          @Nonnull final SharedPreferences sharedPreferences,
                                          @Nonnull final User currentUser,
                                          @Nonnull final ExternalSyncActionFactory externalSyncActionFactory) {
            // Each call builds a new CharonSyncHelper for the given user and a new single-thread
            // scheduled executor. The event reporter comes from the download manager, and the
            // config is the shared SyncServiceConfig instance.
            return new CharonSyncWorkflow(
                context,
                mDownloadManager,
                mDownloadManager.getEventReporter(),
                mSharedComponents.getConnectionManager(),
                mSharedComponents.getIdentity(),
                sharedPreferences,
                new CharonSyncHelper(currentUser, mSharedComponents.getServiceClient()),
                SyncServiceConfig.getInstance(),
                ScheduledExecutorBuilder.newBuilder(PAGINATION_EXECUTOR_NAME)
                    .withFixedThreadPoolSize(1).withProfilerTraceLevel(Profiler.TraceLevel.DEBUG).build(),
                currentUser,
                externalSyncActionFactory);
        }

        /**
         * Name given to the executor built for the pagination runnable.
         */
        private static final String PAGINATION_EXECUTOR_NAME = "CharonSyncPaginationExecutor";
    }

}
