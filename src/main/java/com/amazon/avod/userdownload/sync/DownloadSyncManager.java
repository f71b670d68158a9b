/*
 * Runs one download sync pass over every download of every user. initialize() must complete before
 * performSync(), which checks the latch; it stores the context, preferences, current user and
 * external action factory that later passes share. performSync() blocks until the download manager
 * is ready and resets all sync TTLs on forced triggers. It then runs license health checks, then
 * either the Charon workflow or local license repair, refresh and expired-content cleanup, and
 * finally metadata and image updates. Each group of actions is filtered by its own
 * shouldAttemptSync and then applied per download.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.autodownloads.AutoDownloadsConfig;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Responsible for determining which DownloadSyncActions need to be executed and launching them appropriately.
 *
 * <p>This includes:</p>
 *     <ol>
 *     <li>Checking the status of offline licenses.</li>
 *     <li>Repairing and refreshing licenses and deleting expired content, unless Charon sync is used.</li>
 *     <li>Refreshing metadata and downloading images.</li>
 *     </ol>
 * <p>Global sync, download force sync and language change triggers force a sync.</p>
 */
public class DownloadSyncManager {
    /**
     * Triggers treated as forced. They reset the TTL of every sync type before any action is
     * filtered, and they make the Charon workflow run even when its own shouldAttemptSync returns
     * false.
     */
    private static final ImmutableList<SyncTrigger> FORCE_SYNC_TRIGGERS = ImmutableList.of(SyncTrigger.GLOBAL_SYNC,
            SyncTrigger.DOWNLOADS_FORCE_SYNC, SyncTrigger.LANGUAGE_CHANGE);

    /**
     * Started and completed in initialize(). performSync() calls checkInitialized() on it, so a
     * sync requested before initialization does not proceed.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final DownloadSharedComponents mSharedComponents;
    private final CharonSyncConfig mCharonSyncConfig = CharonSyncConfig.getInstance();
    private final UserDownloadManager mUserDownloadManager;
    private final CharonSyncWorkflow.Factory mCharonSyncFactory;

    /**
     * These fields are assigned in initialize(), not in the constructor, so they stay null until
     * initialize() has run.
     */
    private Context mContext;
    private ExternalSyncActionFactory mExternalSyncActionFactory;
    private SharedPreferences mSharedPreferences;
    /**
     * Reassigned at the start of every performSync(). Each DownloadSyncReporter built during the
     * pass takes this value, so it must be set before any run* method is called.
     */
    private UserDownloadEventReporter mEventReporter;
    /**
     * Read only in initialize(), so every later pass uses the user found at that time. When it is
     * absent, no change listener is added and the Charon branch only logs a warning.
     */
    private Optional<User> mCurrentUser;

    /**
     * @param sharedComponents Shared instances of important injected components.
     * @param downloadManager Manages downloads.
     */
    public DownloadSyncManager(@Nonnull final DownloadSharedComponents sharedComponents, @Nonnull final UserDownloadManager downloadManager) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        // Built once here. Each Charon pass creates a new workflow from it with the state captured
        // in initialize().
        mCharonSyncFactory = new CharonSyncWorkflow.Factory(mSharedComponents, mUserDownloadManager);
    }

    /**
     * Initializes the sync manager. This must be called first.
     */
    public void initialize(@Nonnull final Context context, @Nonnull final ExternalSyncActionFactory externalSyncActionFactory) {
        // Opens the latch with a 30 second limit. The complete() call at the end of this method
        // marks the manager ready for performSync().
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        mExternalSyncActionFactory = Preconditions.checkNotNull(externalSyncActionFactory, "externalSyncActionFactory");
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCurrentUser = mSharedComponents.getIdentity().getHouseholdInfo().getCurrentUser();
        // The listener is registered only when auto downloads are enabled and a user exists, and
        // it covers only that single user.
        if (AutoDownloadsConfig.getInstance().isAutoDownloadsEnabled() && mCurrentUser.isPresent()) {
            SyncDownloadChangeListener syncListener = new SyncDownloadChangeListener(mContext, ImmutableSet.of(mCurrentUser.get()));
            mUserDownloadManager.addDownloadChangeListener(syncListener);

        }
        mInitializationLatch.complete();
    }

    /**
     * Checks for potential license issues and potentially repairs them. Also downloads any new title metadata or cover art.
     *
     * @param syncTrigger Reason that this sync task is being executed.
     */
    public synchronized void performSync(@Nonnull final SyncTrigger syncTrigger) {
        mInitializationLatch.checkInitialized();
        // The pass blocks on download manager initialization and runs every sync action in turn,
        // so it must not run on the main thread.
        Preconditions2.checkNotMainThread();
        Preconditions.checkNotNull(syncTrigger, "syncTrigger");

        // Load the current internal state of downloads
        mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();

        // Trigger treatment
        mCharonSyncConfig.triggerWeblab();
        DLog.logf("DWNLD DownloadSyncManager#mDownloadSyncWeblab: %s (%s)", mCharonSyncConfig.getWeblabName(), mCharonSyncConfig.getTreatment());
        mEventReporter = mUserDownloadManager.getEventReporter();

        // Charon is used only when both its own config and the sync service config allow it.
        // Otherwise the local repair, refresh and cleanup steps run in its place.
        final boolean enableCharonSync = mCharonSyncConfig.isCharonSyncEnabled() && SyncServiceConfig.getInstance().getAllowCharonSync();
        // For example, LANGUAGE_CHANGE gives true, so TTLs are reset and Charon is forced; any
        // trigger not in the list gives false.
        final boolean shouldDoForceSync = FORCE_SYNC_TRIGGERS.contains(syncTrigger);

        UserDownloadEventReporter.reportDownloadSyncTriggerPmet(syncTrigger);

        // The reset comes before every getDownloadSyncActionsToRun call below, so the new TTL
        // values are in place when each action decides whether to run.
        if (shouldDoForceSync) {
            //force sync, reset all the ttls, also when Charon sync is enabled
            resetAllTTLs(mContext);
        }

        DLog.logf("DWNLD Starting Download Sync. Forced ? %b", shouldDoForceSync);

        // Health checks run on both branches and before any repair or Charon work.
        runLicenseHealthChecks(mContext);

        if (enableCharonSync) {
            performCharonSyncWorkflow(syncTrigger, shouldDoForceSync);
        } else {
            runLicenseRepairs();
            runExpiredDownloadCleanup();
        }

        // Metadata and image updates run whichever license branch was taken.
        runDownloadUpdates(mContext);

        // Refreshing the notification if the task was updated.
        mUserDownloadManager.refreshCurrentTask();
        mUserDownloadManager.performAvailabilityBaseline();
    }

    /**
     * A forced trigger skips the workflow's own shouldAttemptSync check. Without a current user,
     * nothing runs and only a warning is logged.
     */
    private void performCharonSyncWorkflow(@Nonnull final SyncTrigger syncTrigger, @Nonnull final boolean shouldDoForceSync) {
        if (mCurrentUser.isPresent()) {
            final CharonSyncWorkflow charonWorkflow = mCharonSyncFactory.createWorkflow(mContext, mSharedPreferences,
                    mCurrentUser.get(), mExternalSyncActionFactory);
            if (shouldDoForceSync || charonWorkflow.shouldAttemptSync()) {
                charonWorkflow.performSyncWorkflow(syncTrigger);
            }
        } else {
            DLog.warnf("DWNLD Failed to access the current user.");
        }
    }

    /**
     * Resets the TTL for a given {@link DownloadSyncAction} type to the current time.
     *
     * @param context App context.
     * @param syncType The sync type whose TTL is reset.
     */
    public static void resetSyncActionTTL(@Nonnull final Context context, @Nonnull final DownloadSyncType syncType) {
        // Static, so it can be called without a manager instance. It stores the current wall-clock
        // time in milliseconds under the type's key, and apply() writes to disk asynchronously.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(syncType, "syncType");
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putLong(syncType.getSyncActionTtlKey(),  System.currentTimeMillis()).apply();
    }

    /**
     * Loops over every DownloadSyncType value, not only the types this class runs.
     */
    private void resetAllTTLs(final Context context) {
        // reset the TTL of every sync type
        final DownloadSyncType[] downloadSyncActions = DownloadSyncType.values();
        for (final DownloadSyncType syncTTLKey : downloadSyncActions) {
            resetSyncActionTTL(context, syncTTLKey);
        }
    }

    /**
     * Each pass builds fresh action and reporter instances, each reporter tagged with its action's
     * sync type.
     */
    private void runLicenseHealthChecks(final Context context) {
        performSyncActions(getDownloadSyncActionsToRun(ImmutableList.<DownloadSyncAction>of(
                new CheckLicenseStateSyncAction(mUserDownloadManager, mSharedPreferences,
                        new DownloadSyncReporter(DownloadSyncType.CHECK_LICENSE_STATE, mEventReporter), context)
        )));
    }

    private void runLicenseRepairs() {
        // Repair is listed before refresh. Because performSyncActions applies actions in list
        // order for each download, repair is tried first on a download before it is refreshed.
        performSyncActions(getDownloadSyncActionsToRun(ImmutableList.<DownloadSyncAction>of(
                new RepairLicenseSyncAction(mUserDownloadManager, mSharedPreferences, mSharedComponents.getConnectionManager(),
                        new DownloadSyncReporter(DownloadSyncType.LICENSE_REPAIR, mEventReporter)),
                new RefreshLicenseSyncAction(mUserDownloadManager, mSharedPreferences, mSharedComponents.getConnectionManager(),
                        new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH, mEventReporter))
        )));
    }

    private void  runExpiredDownloadCleanup() {
        performSyncActions(getDownloadSyncActionsToRun(ImmutableList.<DownloadSyncAction>of(
                new DeleteExpiredContentSyncAction(mUserDownloadManager, mSharedPreferences,
                        new DownloadSyncReporter(DownloadSyncType.DELETE_EXPIRED_CONTENT, mEventReporter), mCurrentUser)
        )));
    }

    private void runDownloadUpdates(final Context context) {
        performSyncActions(getDownloadSyncActionsToRun(ImmutableList.<DownloadSyncAction>of(
                mExternalSyncActionFactory.newRefreshMetadataSyncAction(mSharedPreferences, mCurrentUser,
                        new DownloadSyncReporter(DownloadSyncType.METADATA_REFRESH, mEventReporter)),
                mExternalSyncActionFactory.newDownloadImagesSyncAction(mSharedPreferences,
                        new DownloadSyncReporter(DownloadSyncType.DOWNLOAD_IMAGES, mEventReporter))
        )));
    }

    /**
     * Each action is filtered once, before any download is touched, and a skipped action sits out
     * the whole pass. For example, refresh drops out when there is no data connection while repair
     * can still run.
     */
    private static List<DownloadSyncAction> getDownloadSyncActionsToRun(final ImmutableList<DownloadSyncAction> candidateActions) {
        final List<DownloadSyncAction> actionsToRun = Lists.newArrayList();
        for (final DownloadSyncAction action : candidateActions) {
            if (action.shouldAttemptSync()) {
                actionsToRun.add(action);
            }
        }
        return actionsToRun;
    }

    /**
     * Performs a set of {@link DownloadSyncAction sync actions} on all appropriate {@link UserDownload downloads}.
     *
     * @param downloadSyncActions List of sync actions to perform.
     */
    private void performSyncActions(List<DownloadSyncAction> downloadSyncActions) {
        // With an empty list, no downloads are fetched and no onSyncCompleted calls are made.
        if (!downloadSyncActions.isEmpty()) {
            DLog.logf("DWNLD Downloads syncing for actions %s", downloadSyncActions.toString());
            final ImmutableSet<UserDownload> downloads = getAllDownloadsToSync();
            for (final UserDownload download : downloads) {
                for (final DownloadSyncAction action : downloadSyncActions) {
                    // The download is looked up again before each action, so an action sees any
                    // changes made by an earlier action for the same download. If the lookup finds
                    // nothing, that action is skipped for it.
                    final Optional<UserDownload> candidateDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));
                    if (candidateDownload.isPresent()) {
                        action.performSyncActionIfNeeded(candidateDownload.get());
                    }
                }
            }
            // Called once per action after every download has been processed, even when no
            // download matched.
            for (final DownloadSyncAction action : downloadSyncActions) {
                action.onSyncCompleted();
            }
        }
    }

    /**
     * Gets the full set of downloads, for all users.
     */
    private ImmutableSet<UserDownload> getAllDownloadsToSync() {
        // Returns downloads for all users, not only the current user.
        return mUserDownloadManager.getAllDownloadsForAllUsers();
    }
}
