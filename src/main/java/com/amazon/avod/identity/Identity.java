/*
 * Holds the app's shared identity state: who is signed in, which household profile is active, and
 * the last identity written to the persistence store. Setup has two phases: initializeMap builds
 * the token cache, account manager and user manager and hands any stored data to a callback, and
 * initializeFull must follow it to initialize the user manager, write a first snapshot if none
 * exists, and compare the live household with the stored one. Later refreshes, profile switches
 * and recovery checks go through resolveCurrentAgainstPersistence, which diffs live data against
 * stored data, and notifyListenersAndUpdatePersistence, which broadcasts each resulting event and
 * rewrites the store. Two latches gate calls on each phase, and mRefreshLock serializes refreshes
 * and profile switches so their broadcasts do not interleave.
 */
package com.amazon.avod.identity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.SystemClock;
import android.provider.SearchRecentSuggestions;

import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.core.InitializationErrorCode;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.http.internal.BearerToken;
import com.amazon.avod.http.internal.BearerTokenCache;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.http.internal.TokenKey;
import com.amazon.avod.identity.internal.AccountManager;
import com.amazon.avod.identity.internal.IdentityChangeEvent;
import com.amazon.avod.identity.internal.IdentityChangeTrigger;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.amazon.avod.perf.DurationMetric;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.profile.cache.ProfilesCache;
import com.amazon.avod.profile.model.ProfileModel;
import com.amazon.avod.search.SearchHistoryProvider;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledRunnable;
import com.amazon.avod.threading.ProfiledThread;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.Preconditions2;
import com.amazon.identity.auth.device.api.Callback;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * Manages latest user information
 */
public class Identity implements AndroidIdentity {
    /**
     * Assigned only by initializeMap, so it stays null until that has run, as do the account
     * manager, user manager and both cache suppliers below.
     */
    private Context mContext;
    private AccountManager mAccountManager;
    private UserManager mUserManager;
    /**
     * Memoized suppliers: each cache is built on the first get() and the same object is returned
     * after that.
     */
    private Supplier<AppStartupConfigCache> mAppStartupConfigCache;
    private Supplier<ProfilesCache> mProfilesCache;

    /**
     * Latch for the first phase. initializeMap completes it, and token cache access checks only
     * this latch.
     */
    private final InitializationLatch mInitializationMapConnectionLatch =
            new InitializationLatch("Identity:MAPConnection");
    /**
     * Latch for the second phase, completed by initializeFull. Most account and household calls
     * check this one.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Held by refreshIdentitySync, switchCurrentProfile and the change-notifier thread, so a diff
     * against the store and the write that follows it are never interleaved with another.
     */
    private final Object mRefreshLock = new Object();
    /**
     * A HashSet, so adding the same Runnable object twice queues it once, and the queued tasks run
     * in no defined order.
     */
    private final Set<Runnable> mPostInitializationTasks = Sets.newHashSet();

    /**
     * Null until initializeMap creates it.
     */
    private BearerTokenCache mTokenCache = null;

    private final IdentityChangeBroadcaster mIdentityChangeBroadcaster;
    private final PersistenceStore mPersistenceStore;
    private final ExecutorService mExecutor;

    Identity(@Nonnull final IdentityChangeBroadcaster identityChangeBroadcaster,
             @Nonnull final PersistenceStore persistenceStore) {
        mIdentityChangeBroadcaster = Preconditions.checkNotNull(identityChangeBroadcaster, "identityChangeBroadcaster");
        mPersistenceStore = Preconditions.checkNotNull(persistenceStore, "persistenceStore");
        // Refresh executor configured with a single worker thread that may expire after one idle
        // minute. Both async refreshes and recovery verification are queued here.
        mExecutor = ExecutorBuilder.newBuilderFor(this, "Refresh")
                                   .withFixedThreadPoolSize(1)
                                   .allowCoreThreadExpiry(1, TimeUnit.MINUTES)
                                   .build();
    }

    /**
     * Used by the singleton holder and resetInstance. Each call creates a fresh broadcaster and
     * store, so listeners registered on an older instance are not carried over.
     */
    Identity() {
        this(new IdentityChangeBroadcaster(), new PersistenceStore());
    }

    //
    // Singleton implementation
    ///////////////////////////

    /**
     * Gets the Identity instance.
     *
     * @return Identity instance
     */
    @Nonnull
    public static Identity getInstance() {
        // sInstance is volatile, so a replacement made by setInstance or resetInstance on one
        // thread is seen by readers on other threads.
        return SingletonHolder.sInstance;
    }

    /**
     * Reset the Identity instance to a new, uninitialized Identity
     */
    public static void resetInstance() {
        // Reset the singleton instance
        SingletonHolder.sInstance = new Identity();
    }

    /**
     * Sets the Identity instance.
     *
     * @param identity the Identity instance
     */
    public static void setInstance(@Nonnull final Identity identity) {
        // Rejects null so getInstance can keep its @Nonnull contract.
        Preconditions.checkNotNull(identity, "identity");
        SingletonHolder.sInstance = identity;
    }

    /**
     * The holder is initialized on first access, so the default Identity is only constructed when
     * the singleton is first touched.
     */
    public static class SingletonHolder {
        /**
         * A replacement instance starts with fresh latches, so initializeMap and initializeFull
         * must run on it again before it is used.
         */
        private static volatile Identity sInstance = new Identity();
    }

    /////////////////////////
    // End Singleton Implementation

    public interface IdentityPersistenceDataLoadedCallback {
        /**
         * Invoked when initial identity data is loaded from disk. If no identity data exists, the data parameter
         * will be null.
         */
        void onDataLoaded(@Nullable PersistenceStore.IdentityPersistenceData data);
    }

    /**
     * Initialize the minimum components (everything that doesn't require loading user data) required to use AppStartupConfig and Identity.
     *
     * @throws InitializationException if the initialization fails
     */
    public void initializeMap(@Nonnull final Context context, @Nonnull final IdentityPersistenceDataLoadedCallback callback) throws InitializationException {
        // Precondition for the rest of setup. The same context is captured by the cache suppliers
        // and kept in mContext for profile switches and relaunch.
        Preconditions.checkNotNull(context, "context");

        // Gives this phase 120 seconds. The updateProgress labels below record which step was
        // running.
        mInitializationMapConnectionLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);
        mContext = context;

        mInitializationMapConnectionLatch.updateProgress("CreateComponents");
        // Created before the latch completes, because getBearerTokenCache only waits on this latch
        // and not on full initialization.
        mTokenCache = new BearerTokenCache(context);
        mAccountManager = new AccountManager();
        // The context parameter is captured, so the config cache is built with it lazily on the
        // first get() rather than here.
        mAppStartupConfigCache = Suppliers.memoize(new Supplier<AppStartupConfigCache>() {
            @Override
            public AppStartupConfigCache get() {
                return new AppStartupConfigCache(context);
            }
        });
        mProfilesCache = Suppliers.memoize(new Supplier<ProfilesCache>() {
            @Override
            public ProfilesCache get() {
                return new ProfilesCache();
            }
        });

        mInitializationMapConnectionLatch.updateProgress("AdultsManager");
        final Resources resources = context.getResources();
        // Looks up the boolean resource by name at runtime. getIdentifier returns 0 when no such
        // resource exists, and the check below then throws IllegalStateException.
        final int isH2ContractsSupportedRId = resources.getIdentifier("isH2ContractsSupported", "bool",
                context.getPackageName());
        Preconditions.checkState(isH2ContractsSupportedRId != 0, "Required config: %s is not defined",
                "R.bool.isH2CSSupported");

        // A true value selects MultipleAdultsManager and a false value selects SingleAdultManager.
        // Both share the one account manager and the lazy caches.
        if (resources.getBoolean(isH2ContractsSupportedRId))
        {
            mUserManager = new MultipleAdultsManager(mAccountManager, mAppStartupConfigCache, mProfilesCache);
        }
        else
        {
            mUserManager = new SingleAdultManager(mAccountManager, mAppStartupConfigCache, mProfilesCache);
        }

        // initialize this before identity
        mPersistenceStore.initialize(context);
        // The store is initialized first because loading depends on it. orNull passes null to the
        // callback when nothing has been stored yet, and the callback runs on this thread before
        // the account manager initializes.
        callback.onDataLoaded(mPersistenceStore.loadLastKnownIdentityData().orNull());

        mInitializationMapConnectionLatch.updateProgress("AccountManager");
        // Runs last, after the user manager and store are ready.
        mAccountManager.initialize(context);

        // Releases threads blocked in waitOnInitMapConnectionUninterruptibly and lets
        // getBearerTokenCache pass its check.
        mInitializationMapConnectionLatch.complete();
    }

    /**
     * Initialize and persist: take a coordinated snapshot of the current identity components.
     *
     * @throws InitializationException if the initialization fails
     */
    public void initializeFull(@Nonnull final Context context) throws InitializationException {
        // Precondition: initializeMap must already have completed on this instance.
        mInitializationMapConnectionLatch.checkInitialized();

        mInitializationLatch.start(120, TimeUnit.SECONDS, Profiler.TraceLevel.CRITICAL);

        mInitializationLatch.updateProgress("IdentityInnerComponents");
        // The user manager must be initialized before the first-run check, because that check
        // reads its household info.
        mUserManager.initialize(context);

        mInitializationLatch.updateProgress("CheckForIdentityChange");
        // With nothing stored, the current household is written now. If that write fails, setup
        // stops here and the full latch never completes.
        if (!persistIdentityIfFirstRun()) {
            throw new InitializationException(InitializationErrorCode.IDENTITY_PERSISTENCE_UPDATE_FAILED, "Failed to persist identity data on first run");
        }

        // Safe to resolve here because the store is guaranteed to hold data after the step above.
        final IdentityChangeTrigger trigger = resolveCurrentAgainstPersistence();

        // Listeners are notified only when the diff produced events. The work runs on its own
        // thread, so initializeFull does not wait for the broadcast.
        if (!trigger.getEventsToBroadcastOnTrigger().isEmpty()) {
            /**
             * We have detected some differences between the current identity of the app and the last known identity persisted to storage.
             * Notify our listeners about these changes on a separate thread.
             */
            class ProcessIdentityChangeTask implements Runnable
            {
                @Override
                public void run() {
                    // The task resolves again under the lock instead of reusing trigger, so it
                    // diffs against the store as it stands when the task runs. A refresh that got
                    // the lock first may already have rewritten the store.
                    synchronized (mRefreshLock) {
                        notifyListenersAndUpdatePersistence(resolveCurrentAgainstPersistence());
                    }
                }
            }

            // Starts the notifier thread without waiting for it. Setup continues concurrently with
            // the broadcast.
            ProfiledThread.startFor(new ProcessIdentityChangeTask(), "Identity:ChangeNotifier");
        }

        // migrate the CacheComponent to the default profile if needed
        final HouseholdInfo householdInfo = trigger.getCurrentHousehold();
        // Uses the household captured in trigger above, so the cache migration sees the same
        // snapshot that the diff used.
        CacheComponent.getInstance().migrateToDefaultProfileIfNeeded(householdInfo);

        // The latch completes before the queued tasks are drained. A concurrent
        // addPostInitializationTask then sees isInitialized() as true and runs its task itself
        // under the same lock, so no task is queued after the drain.
        mInitializationLatch.complete();

        // invoke tasks that should always run after full-initialization
        synchronized (mPostInitializationTasks) {
            // Tasks run on this thread while it holds the set's monitor. A task that calls
            // addPostInitializationTask re-enters the monitor, finds the latch complete and runs
            // at once, so the set is not modified during this loop.
            for (final Runnable task : mPostInitializationTasks) {
                task.run();
            }
            // Cleared so a task queued before completion does not run a second time.
            mPostInitializationTasks.clear();
        }
    }

    /**
     * Add a task that runs once full-initialization completes. If full-initialization has already occurred,
     * the task is invoked immediately on the calling thread; otherwise it is invoked on the thread running initializeFull.
     */
    public void addPostInitializationTask(@Nonnull final Runnable runnable) {
        // Rejects null before taking the lock.
        Preconditions.checkNotNull(runnable, "runnable");
        // Shares this monitor with the drain in initializeFull. A task is either queued and later
        // drained, or run here, but not both. If initializeFull throws before its latch completes,
        // queued tasks never run.
        synchronized (mPostInitializationTasks) {
            if (mInitializationLatch.isInitialized()) {
                // run now if we have finished and won't automatically invoke
                runnable.run();
            } else {
                mPostInitializationTasks.add(runnable);
            }
        }
    }

    /**
     * Returns true without writing when stored data already exists. Otherwise it writes the user
     * manager's current household and returns whether the save succeeded.
     */
    private boolean persistIdentityIfFirstRun() {
        final Optional<PersistenceStore.IdentityPersistenceData> persistedData = mPersistenceStore.loadLastKnownIdentityData();
        if (!persistedData.isPresent()) {
            final HouseholdInfo identity = mUserManager.getHouseholdInfo();
            DLog.logf("No user data in persistence store");
            return updatePersistenceStore(identity);
        }

        return true;
    }

    /**
     * Blocks until initializeMap completes.
     */
    public void waitOnInitMapConnectionUninterruptibly() {
        mInitializationMapConnectionLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Blocks until initializeFull completes. RefreshIdentityCacheRunnable relies on this before it
     * refreshes.
     */
    @Override
    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Reports only the full latch. True here implies that the first phase has also completed.
     */
    @Override
    public boolean isInitialized() {
        return mInitializationLatch.isInitialized();
    }

    //
    // Identity implementation
    ///////////////////////////

    @Nonnull
    @Override
    public IdentityChangeBroadcaster getIdentityChangeBroadcaster() {
        // Available without any initialization, because the broadcaster is created in the
        // constructor.
        return mIdentityChangeBroadcaster;
    }

    @Override
    public HouseholdInfo getHouseholdInfo() {
        // Requires full initialization and returns the user manager's live household, not the
        // stored snapshot.
        mInitializationLatch.checkInitialized();
        return mUserManager.getHouseholdInfo();
    }

    /**
     * Gets the customer name of the specified user
     */
    public String getCustomerName(final Optional<User> user) {
        mInitializationLatch.checkInitialized();
        // Returns null when no user is given.
        return user.isPresent() ? mAccountManager.getCustomerName(user.get().getAccountId()) : null;
    }

    @Nonnull
    @Override
    public TokenCache getBearerTokenCache() {
        // tokens are available as soon as map init is complete
        mInitializationMapConnectionLatch.checkInitialized();
        // Needs only the first phase, because mTokenCache is created in initializeMap.
        return mTokenCache;
    }

    /**
     * Determines if the cached bearer token of an account requires recovery.
     *
     * @return true if account recovery state exists, false otherwise
     */
    public boolean isAccountRecoveryNeeded(@Nonnull final String directedId) {
        mInitializationLatch.checkInitialized();

        // Reads the cached token only and fetches nothing. Recovery is needed only when a cached
        // token exists and carries a recovery context.
        final BearerToken bearerToken = mTokenCache.getCachedBearerTokenResponse(TokenKey.forAccount(directedId));
        return bearerToken != null && bearerToken.getRecoveryContext() != null;
    }

    //
    // Registration management
    //////////////////////////

    @Deprecated
    public void registerAccountWithUI(final Activity activity) {
        // The cast selects the two-argument overload, which repeats the latch check and passes a
        // null callback.
        mInitializationLatch.checkInitialized();
        registerAccountWithUI(activity, (IdentityCallbacks.AuthenticatedCallback)null);
    }

    public void registerAccountWithUI(@Nonnull final Activity activity, @Nullable final IdentityCallbacks.AuthenticatedCallback callback) {
        Preconditions.checkNotNull(activity, "activity");
        mInitializationLatch.checkInitialized();
        // Passes the device's third-party flag and wraps the optional callback into the account
        // manager's callback type.
        mAccountManager.registerAccountWithUI(activity, DeviceProperties.getInstance().isThirdParty(), IdentityCallbacks.wrapRegisterCallback(callback));
    }

    public void deregisterCurrentAccount(@Nullable final IdentityCallbacks.UnauthenticatedCallback callback) {
        mInitializationLatch.checkInitialized();

        // With no current user there is nothing to deregister, so a given callback is told success
        // and the account manager is never called.
        final Optional<User> currentUser = getHouseholdInfo().getCurrentUser();
        if (!currentUser.isPresent()) {
            DLog.warnf("Application not registered to any user! No-op the deregister attempt");
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Deregisters by the current user's account id. The result reaches the caller through the
        // wrapped callback.
        mAccountManager.deregisterAccountForID(currentUser.get().getAccountId(), IdentityCallbacks.wrapDeregisterCallback(callback));
    }

    public boolean switchAccountForPackageWithID(@Nonnull final String directedId) {
        mInitializationLatch.checkInitialized();
        // The latch is checked before the null check, so an uninitialized instance fails on the
        // latch first.
        Preconditions.checkNotNull(directedId, "directedID");

        // Returns the account manager's result as is.
        return mAccountManager.setAccountMappings(directedId);
    }

    public void confirmCredentialsWithUI(@Nonnull final Activity activity, @Nullable final IdentityCallbacks.AuthenticatedCallback callback) {
        mInitializationLatch.checkInitialized();

        // With no current user the callback gets a "ConfirmCalled-NotRegistered" error, and no UI
        // is shown.
        final Optional<User> currentUser = getHouseholdInfo().getCurrentUser();
        if (!currentUser.isPresent()) {
            DLog.warnf("Application not registered to any user! Can't confirm credentials");
            if (callback != null) {
                callback.onError(IdentityCallbacks.createErrorResult("ConfirmCalled-NotRegistered"));
            }
            return;
        }

        final String directedId = currentUser.get().getAccountId();
        // The directed id is passed both to the account manager and to the callback wrapper, so
        // the callback result names the account.
        mAccountManager.confirmCredentialsWithUI(directedId, activity, IdentityCallbacks.wrapReenterCredentialsCallback(directedId, callback));
    }

    public void recoverAccountWithUI(@Nonnull final String directedId, @Nonnull final Activity activity, @Nullable final IdentityCallbacks.AuthenticatedCallback callback) {
        mInitializationLatch.checkInitialized();

        // Uses the same test as isAccountRecoveryNeeded. A missing token or a token without a
        // recovery context reports success with "NoRecoveryNeeded" and opens no UI.
        final BearerToken bearerToken = mTokenCache.getCachedBearerTokenResponse(TokenKey.forAccount(directedId));
        if (bearerToken == null || bearerToken.getRecoveryContext() == null) {
            if (callback != null) {
                callback.onSuccess(IdentityCallbacks.createSuccessResult(directedId, "NoRecoveryNeeded"));
            }
            return;
        }

        // When a callback is given, it is wrapped in ConfirmRecoveryCallback, so the caller hears
        // success only after the token has been fetched again and verified. A null callback stays
        // null.
        final Callback refreshAuthCallback = IdentityCallbacks.wrapReenterCredentialsCallback(directedId,
                callback != null ? new ConfirmRecoveryCallback(directedId, callback) : null);
        mAccountManager.recoverAccountWithUI(bearerToken.getRecoveryContext(), activity, refreshAuthCallback);
    }

    public boolean switchCurrentProfile(@Nonnull final String childProfileId) {
        mInitializationLatch.checkInitialized();

        // The whole switch, diff, broadcast and store update runs under the refresh lock, so it
        // cannot interleave with a refresh.
        synchronized (mRefreshLock) {
            // elapsedRealtime is monotonic, so wall-clock changes do not distort the duration
            // metric.
            final long switchProfileStartTime = SystemClock.elapsedRealtime();
            final boolean success = mUserManager.switchCurrentProfile(childProfileId);
            if (success) {
                // Diffs right after the switch, so the profile change becomes events for listeners
                // and a store write.
                final IdentityChangeTrigger trigger = resolveCurrentAgainstPersistence();
                notifyListenersAndUpdatePersistence(trigger);

                final SearchRecentSuggestions suggestions =
                        new SearchRecentSuggestions(mContext,
                                SearchHistoryProvider.AUTHORITY,
                                SearchHistoryProvider.MODE);

                // Recent search suggestions are wiped only after a successful switch.
                suggestions.clearHistory();
            }

            final long switchProfileEndTime = SystemClock.elapsedRealtime();
            // The metric name ends in Success or Failure. For example, a successful switch from
            // 1000 ms to 1250 ms reports 250 under "Identity:ProfileChangeDuration:Success".
            final StringBuilder metricSuffixBuilder = new StringBuilder().append("Identity:ProfileChangeDuration:");
            if (success) {
                metricSuffixBuilder.append("Success");
            } else {
                metricSuffixBuilder.append("Failure");
            }

            final DurationMetric dm = new DurationMetric(
                    metricSuffixBuilder.toString(),
                    switchProfileEndTime - switchProfileStartTime);
            Profiler.reportTimerMetric(dm);
            return success;
        }
    }

    public boolean switchToDefaultProfile() {
        mInitializationLatch.checkInitialized();

        // Reads the user manager directly. When there is no default profile it returns false
        // without switching or reporting a metric.
        final Optional<ProfileModel> defaultProfile = mUserManager.getHouseholdInfo().getProfiles().getDefaultProfile();
        if (defaultProfile.isPresent()) {
            return switchCurrentProfile(defaultProfile.get().getProfileId());
        }
        return false;
    }

    public void generatePreAuthorizedLinkCode(@Nonnull final IdentityCallbacks.LinkCodeCallback callback) {
        // No latch is checked, but mAccountManager is null until initializeMap runs, so that phase
        // must come first.
        mAccountManager.generatePreAuthorizedLinkCode(IdentityCallbacks.wrapLinkCodeCallback(callback));
    }

    //
    // MAP refresh event notification
    /////////////////////////////////

    /**
     * Refresh the identity asynchronously.
     */
    public void refreshIdentityAsync(final RefreshSource refreshSource) {
        // Returns immediately. On the executor thread the runnable waits for full initialization,
        // then refreshes under the lock. It targets whatever getInstance returns when it is
        // created, not necessarily this object.
        mExecutor.execute(new ProfiledRunnable(
                new RefreshIdentityCacheRunnable(refreshSource),
                Profiler.TraceLevel.CRITICAL, "Identity:refreshIdentity"));
    }

    /**
     * Refresh the identity synchronously. Do not call this method unless a blocking refresh is a requirement
     * and the caller understands the consequences.
     */
    public void refreshIdentitySync(final RefreshSource refreshSource) {
        // Serialize refreshes so identity changes are broadcast in order.
        synchronized (mRefreshLock) {
            // The lock makes refreshes from the executor, from the recovery check and from direct
            // callers run one after another.
            refreshIdentityComponentsAndNotifyIfNecessary(refreshSource);
        }
    }

    /*
     * Refresh the identity
     */
    private void refreshIdentityComponentsAndNotifyIfNecessary(@Nonnull final RefreshSource refreshSource) {
        // requires full-initialization
        mInitializationLatch.checkInitialized();
        // Requires full initialization and a non-null source.
        Preconditions.checkNotNull(refreshSource, "refreshSource");

        // A failed data refresh is only logged. The diff below still runs on whatever data the
        // user manager holds.
        try {
            mUserManager.refreshData(refreshSource);
        } catch (final Exception e) {
            DLog.warnf("Failed to refresh users information");
        }

        // Diffs and broadcasts before the token warm-up, so listeners are not delayed by it.
        final IdentityChangeTrigger trigger = resolveCurrentAgainstPersistence();
        notifyListenersAndUpdatePersistence(trigger);

        // when there is a current user, kick off a token fetch to warm the cache
        if (trigger.getCurrentHousehold().getCurrentUser().isPresent()) {
            // Warms the token cache on its own thread so the caller, which holds mRefreshLock, is
            // not blocked by the fetches. The account token is always requested, and the profile
            // token only when a profile is current.
            ProfiledThread.startFor(new Runnable() {
                @Override
                public void run() {
                    mTokenCache.getBearerToken(TokenKey.forCurrentAccount(trigger.getCurrentHousehold()));
                    if (trigger.getCurrentHousehold().getCurrentProfile().isPresent()) {
                        mTokenCache.getBearerToken(TokenKey.forCurrentProfile(trigger.getCurrentHousehold()));
                    }
                }
            }, "BearerTokenCache:Warm");
        }
    }

    /**
     * Update the persistence store with the latest information, clearing user caches first if the
     * old user was invalidated.
     *
     * @param changeTrigger {@link IdentityChangeTrigger}
     * @return true if changeTrigger is persisted correctly. False, otherwise.
     */
    private boolean updatePersistenceStore(@Nonnull final IdentityChangeTrigger changeTrigger) {
        // Caches are cleared before the write only when the events include OLD_USER_INVALIDATED.
        // The other events just persist the new household.
        final HouseholdInfo identity = changeTrigger.getCurrentHousehold();

        if (changeTrigger.getEventsToBroadcastOnTrigger().contains(IdentityChangeEvent.OLD_USER_INVALIDATED)) {
            clearUserCaches(identity);
        }
        return updatePersistenceStore(identity);
    }

    /**
     * Clear any user-dependent data stored by this component that should be invalidated when the identity changes.
     */
    private void clearUserCaches(@Nonnull final HouseholdInfo identity) {
        // Delegates the cleanup to CacheComponent, which receives the new household.
        CacheComponent.getInstance().cleanupOrphanedUserData(identity);
    }

    /**
     * Update the persistence store with the new information.
     *
     * @return true if new identity information is persisted correctly. False, otherwise.
     */
    private boolean updatePersistenceStore(@Nonnull final HouseholdInfo identity) {
        // Stores the package-level user rather than the current user. Any absent user, profile,
        // marketplace or country is saved as null.
        final Optional<User> user = identity.getUsers().getPackageLevelUser();
        final String userId = user.isPresent() ? user.get().getAccountId() : null;

        final Optional<ProfileModel> currentProfile = identity.getCurrentProfile();
        final String profileId = currentProfile.isPresent() ? currentProfile.get().getProfileId() : null;

        final String avMarketPlace = identity.getAvMarketplace().orNull();
        final String currentCountryString = identity.getCurrentCountryString().orNull();
        final String videoRegionString = identity.getVideoCountryOfRecordString().orNull();

        // Returns the store's save result, which persistIdentityIfFirstRun and
        // notifyListenersAndUpdatePersistence use to detect a failed write.
        return mPersistenceStore.saveIdentityData(
                new PersistenceStore.IdentityPersistenceData(avMarketPlace, userId, profileId, currentCountryString, videoRegionString));
    }

    /*
     * On Grover preinstalled third-party devices, terminate the app after a new user is acquired,
     * scheduling a relaunch if the app is in the foreground.
     */
    private void restartApplicationAfterIdentityChangeIfNeeded(@Nonnull final ImmutableList<IdentityChangeEvent> eventsToIssue) {
        // Only NEW_USER_ACQUIRED can lead to a restart. Other events return at once.
        if (!eventsToIssue.contains(IdentityChangeEvent.NEW_USER_ACQUIRED)) {
            // no need to do anything unless we have a new user.
            return;
        }

        // Blocks until device properties are ready, so getDevice reflects the real device.
        DeviceProperties.getInstance().waitOnInitialized();
        final Device device = DeviceProperties.getInstance().getDevice();
        // Only the one preinstalled third-party device type is restarted. All other devices return
        // here.
        if (device != Device.ThirdParty_GroverPreInstall) {
            // not running on grover, nothing to do.
            return;
        }

        if (ApplicationVisibilityTracker.getInstance().getApplicationVisibility().isAppInForeground()) {
            DLog.logf("Identity change on %s while application is in the foreground: the application will now terminate and automatically relaunch", device);
            final Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            // FLAG_CANCEL_CURRENT replaces any pending relaunch intent. The wake-up alarm fires
            // 100 ms of elapsed realtime later, after the process has exited.
            final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            final AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 100, pendingIntent);
        } else {
            DLog.logf("Identity change on %s while application is in the background: the application will now terminate without an automatic restart", device);
        }

        // Both the foreground and background branches end the process here, so this method never
        // returns on the restart path.
        System.exit(0);
    }

    // resolve the current identity against the persisted identity for changes
    @Nonnull
    private IdentityChangeTrigger resolveCurrentAgainstPersistence() {
        // Reads the stored snapshot on each call, so the diff always compares against the latest
        // write.
        final Optional<PersistenceStore.IdentityPersistenceData> persistedOptional = mPersistenceStore.loadLastKnownIdentityData();

        // Throws IllegalStateException if nothing is stored. The first-run write in initializeFull
        // is what prevents this.
        Preconditions.checkState(persistedOptional.isPresent(),
                "Identity initialization should have persisted data at least once by now.");

        final PersistenceStore.IdentityPersistenceData persisted = persistedOptional.get();
        // The trigger carries the events, the live household and the stored data used for the
        // comparison.
        final IdentityChangeTrigger triggeredEvents =
                IdentityChangeTrigger.resolveChangeTrigger(mUserManager.getHouseholdInfo(), persisted);

        // Logs the trigger's string form for each diff.
        DLog.logf("%s", triggeredEvents);

        return triggeredEvents;
    }

    /**
     * Determine the types of events that need to be issued to listeners and then issue them.
     * Also, kick off any cleanup from the changes and persist the new household info if it's different
     * from the previously persisted data.
     */
    private void notifyListenersAndUpdatePersistence(@Nonnull final IdentityChangeTrigger changeTrigger) {
        // loop thru the events in changeTrigger#getEventsToBroadcastOnTrigger() and notify listeners
        final ImmutableList<IdentityChangeEvent> eventsToIssue = changeTrigger.getEventsToBroadcastOnTrigger();
        // Each event goes to the broadcaster with the live household and the old stored data. This
        // happens before the store is rewritten, so listeners can compare old with new.
        if (!eventsToIssue.isEmpty()) {
            for (final IdentityChangeEvent event : eventsToIssue) {
                DLog.logf("Processing MAP notification for %s", event.name());
                mIdentityChangeBroadcaster.notifyIdentityChange(event,
                        changeTrigger.getCurrentHousehold(), changeTrigger.getPersistedData());
            }
        }

        // if we have no events to issue, our persisted data is still up-to-date and we don't have to
        // repeat a persistence operation.
        if (eventsToIssue.isEmpty() || updatePersistenceStore(changeTrigger)) {
            // With no events the write is skipped because the store already matches. The restart
            // check runs only when there were no events or the write succeeded. A failed write is
            // reported in the else branch and skips the restart.
            Preconditions2.checkStateWeakly(true, "Persistence update failed after %s", eventsToIssue);
            restartApplicationAfterIdentityChangeIfNeeded(eventsToIssue);
        } else {
            Preconditions2.checkStateWeakly(false, "Persistence update failed after %s", eventsToIssue);
        }
    }

    /**
     * Refreshes the identity of the given Identity instance once it is initialized.
     */
    private static class RefreshIdentityCacheRunnable implements Runnable {
        /**
         * The instance to refresh, fixed at construction.
         */
        private final Identity mIdentity;
        private final RefreshSource mRefreshSource;

        /**
         * Constructor.
         */
        RefreshIdentityCacheRunnable(@Nonnull final RefreshSource refreshSource) {
            // Binds to the singleton as it is at construction, not when the task runs.
            this(Identity.getInstance(), refreshSource);
        }

        /**
         * Constructor that allows a specific Identity instance to be passed in.
         *
         * @param identity The Identity instance
         */
        RefreshIdentityCacheRunnable(@Nonnull final Identity identity,
                @Nonnull final RefreshSource refreshSource) {
            // Both arguments are required non-null.
            mIdentity = Preconditions.checkNotNull(identity, "identity");
            mRefreshSource = Preconditions.checkNotNull(refreshSource, "refreshSource");
        }

        @Override
        public void run() {
            // wait on initialization before refreshing
            mIdentity.waitOnInitializationUninterruptibly();
            // Runs only after full initialization, because the refresh checks the full latch.
            mIdentity.refreshIdentitySync(mRefreshSource);
        }
    }

    /**
     * Passed unchanged to the user manager's refreshData. NETWORK is the source used when recovery
     * finds the video region missing.
     */
    public enum RefreshSource
    {
        NETWORK,

        LOCAL,

        APP,
    }

    /**
     * A non-static inner class, so it can use this Identity's executor, token cache and refresh
     * methods.
     */
    private class ConfirmRecoveryCallback implements IdentityCallbacks.AuthenticatedCallback {

        private final String mDirectedId;
        private final IdentityCallbacks.AuthenticatedCallback mExternalCallback;

        private ConfirmRecoveryCallback(@Nonnull final String directedId, @Nonnull final IdentityCallbacks.AuthenticatedCallback externalCallback) {
            this.mDirectedId = Preconditions.checkNotNull(directedId, "directedId");
            this.mExternalCallback = Preconditions.checkNotNull(externalCallback, "externalCallback");
        }

        @Override
        public void onSuccess(@Nonnull final IdentityCallbacks.AuthenticatedSuccessResult result) {
            // Success from the UI does not prove the token has recovered. The verify runnable is
            // queued on the refresh executor so the token fetch runs off the callback thread.
            DLog.logf("BearerToken:Recovery: got success response, attempting to refresh");

            // token refresh needs to go to a background thread, so use the executor to run it
            mExecutor.execute(new ProfiledRunnable(mVerifyRecoveryRunnable, Profiler.TraceLevel.CRITICAL, "Identity:verifyRecoveryRunnable"));
        }

        @Override
        public void onCancel() {
            // Cancel passes straight to the caller's callback.
            mExternalCallback.onCancel();
        }

        @Override
        public void onError(@Nonnull final IdentityCallbacks.ErrorResult result) {
            // Errors pass straight to the caller's callback.
            mExternalCallback.onError(result);
        }

        /**
         * Initialized when the callback is constructed, and reused on each success.
         */
        private final Runnable mVerifyRecoveryRunnable = new Runnable() {
            @Override
            public void run() {
                DLog.logf("BearerToken:Recovery: refreshing");
                // Fetches the token through getBearerTokenResponse rather than the cached lookup
                // used elsewhere. A token that still carries a recovery context fails with
                // "RecoveryStillNeeded".
                final BearerToken bearerToken = mTokenCache.getBearerTokenResponse(TokenKey.forAccount(mDirectedId));
                if (bearerToken != null && bearerToken.getRecoveryContext() != null) {
                    mExternalCallback.onError(IdentityCallbacks.createErrorResult("RecoveryStillNeeded"));
                    return;
                }

                // getHouseholdInfo requires full initialization. A missing video region triggers a
                // blocking network refresh on this executor thread, which takes mRefreshLock.
                if (!getHouseholdInfo().hasValidVideoRegion()) {
                    DLog.logf("BearerToken:Recovery: missing video region - fetching");
                    refreshIdentitySync(RefreshSource.NETWORK);
                }
                // Success is reported only after the token check, and after the refresh if one was
                // needed.
                mExternalCallback.onSuccess(IdentityCallbacks.createSuccessResult(mDirectedId, "TokenVerified"));
            }
        };
    }
}
