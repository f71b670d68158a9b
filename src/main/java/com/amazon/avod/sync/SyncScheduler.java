package com.amazon.avod.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.os.Bundle;
import android.os.SystemClock;

import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.framework.R;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.sync.authenticator.SyncAccount;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.util.QALog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Utility class for managing sync requests. This class is responsible for:
 * <ul>
 *   <li>Managing {@link SyncComponent}s that are registered with the Sync Framework</li>
 *   <li>Evaluating whether or not a {@link SyncComponent} is permitted to execute its sync code</li>
 *   <li>Creating a repeating sync timer</li>
 * </ul>
 */
public class SyncScheduler extends ConnectionEventListener {

    /**
     * Each trigger maps to the components that declared it. The lists are created in initialize(),
     * and every access synchronizes on this map.
     */
    private final EnumMap<SyncTrigger, Collection<SyncComponent>> mSyncComponents;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final SyncServiceConfig mSyncServiceConfig;
    private final SyncAccount mSyncAccount;
    private final SyncPolicyChecker mSyncPolicyChecker;
    private final ApplicationVisibilityTracker mApplicationVisibilityTracker;
    private final InitializationLatch mInitializationLatch;
    /**
     * Sorts components by descending numeric priority, so higher-priority components sync first.
     */
    private static final Comparator<SyncComponent> PRIORITY_ORDERING = new PriorityOrdering();
    private static final long UNSET = -1;
    /**
     * Volatile because the visibility listener writes it while a sync thread reads it in
     * waitUntilAbleToSyncIfInForeground(). UNSET (-1) makes the wake-up time delay - 1, so no wait
     * happens unless the device booted less than the delay ago.
     */
    private volatile long mForegroundEntryTime;
    private Context mContext;
    private String mSyncAuthority;

    /** Use {@link #getInstance()} to accquire a {@link SyncScheduler} instance. */
    SyncScheduler(@Nonnull final NetworkConnectionManager networkConnectionManager,
                  @Nonnull final SyncServiceConfig syncServiceConfig,
                  @Nonnull final SyncAccount syncAccount,
                  @Nonnull final SyncPolicyChecker syncPolicyChecker,
                  @Nonnull final ApplicationVisibilityTracker applicationVisibilityTracker) {
        mSyncComponents = new EnumMap<SyncTrigger, Collection<SyncComponent>>(SyncTrigger.class);
        mInitializationLatch = new InitializationLatch(this);
        mForegroundEntryTime = UNSET;
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mSyncServiceConfig = Preconditions.checkNotNull(syncServiceConfig, "syncServiceConfig");
        mSyncAccount = Preconditions.checkNotNull(syncAccount, "syncAccount");
        mSyncPolicyChecker = Preconditions.checkNotNull(syncPolicyChecker, "syncPolicyChecker");
        mApplicationVisibilityTracker =
                Preconditions.checkNotNull(applicationVisibilityTracker, "applicationVisibilityTracker");
    }

    /** Returns the instance of this {@link SyncScheduler}. */
    @Nonnull
    public static SyncScheduler getInstance() {
        return Holder.INSTANCE;
    }

    /** For use by {@link SyncScheduler#getInstance()} only! Create an instance of this {@link SyncScheduler}. */
    private SyncScheduler() {
        this(NetworkConnectionManager.getInstance(),
             SyncServiceConfig.getInstance(),
             SyncAccount.getInstance(),
             new SyncPolicyChecker(),
             ApplicationVisibilityTracker.getInstance());
    }

    /**
     * This method prepares the Sync Framework to accept sync requests by refreshing the sync
     * account, preparing the per-trigger component registry and registering for visibility and
     * connectivity changes.
     *
     * @param context The {@link Context} used to read the sync authority and manage the sync account.
     * @throws InitializationException If we fail to initialize the object.
     */
    public void initialize(@Nonnull final Context context) throws InitializationException {
        mInitializationLatch.start(120, TimeUnit.SECONDS);
        mContext = Preconditions.checkNotNull(context, "context");
        // Every later ContentResolver call uses this authority, so it must be read before any
        // schedule is configured.
        mSyncAuthority = mContext.getString(R.string.sync_authority);

        /* Reset the sync account if it is missing */
        mSyncAccount.refreshAccount(mContext);

        // Every trigger, ALL included, gets a list so registerSyncComponent() and performSync()
        // can call get() without a null check.
        for (final SyncTrigger syncTrigger : SyncTrigger.values()) {
            mSyncComponents.put(syncTrigger, new LinkedList<SyncComponent>());
        }

        /* This Listener records when we enter the foreground so that startup and periodic syncs can be deferred */
        mApplicationVisibilityTracker.addListener(new DeferFirstSyncAfterEnteringForegroundListener(), 0);

        // Marked complete only after the registry is filled and the listener is added. Anything
        // gated on the latch therefore sees a fully populated map.
        mInitializationLatch.complete();

        // Registered after complete(). Connectivity callbacks then never block on the latch, and
        // configurePeriodicSyncSchedule() does not return early because initialization is still
        // pending.
        mNetworkConnectionManager.registerListener(this);
    }

    public void setMinComponentPriority(@Nonnull final SyncComponent.SyncPriority syncPriority) {
        mSyncPolicyChecker.setMinPriority(syncPriority);
    }

    private void recordForegroundEntry() {
        this.mForegroundEntryTime = SystemClock.elapsedRealtime();
    }

    /**
     * Blocks the calling thread. The foreground entry time is re-read on each pass, so re-entering
     * the foreground while asleep extends the wait. Example: entry at 50,000 ms, delay 10,000 ms,
     * now 52,000 ms gives a sleep of 8,000 + 100 = 8,100 ms. The extra 100 ms makes the thread
     * wake just after the deadline rather than just before it.
     */
    private void waitUntilAbleToSyncIfInForeground() {
        long currentTime = SystemClock.elapsedRealtime();
        long sleepTime;
        // Keep sleeping until the sync delay has passed since the last time we entered the foreground
        final long delayMillis = mSyncServiceConfig.getSyncServiceForegroundDelayMillis();
        long wakeUpTime = mForegroundEntryTime + delayMillis;
        while (wakeUpTime > currentTime) {
            sleepTime = (wakeUpTime - currentTime) + 100;
            DLog.logf("Delaying sync by %s seconds because app just entered foreground",
                    TimeUnit.MILLISECONDS.toSeconds(sleepTime));
            SystemClock.sleep(sleepTime);
            currentTime = SystemClock.elapsedRealtime();
            wakeUpTime = mForegroundEntryTime + delayMillis;
        }
    }

    /**
     * Configure when the the Sync Framework will perform the next periodic sync. The frequency is
     * taken from {@link SyncServiceConfig}, using the background timer while the app is backgrounded.
     */
    public void configurePeriodicSyncSchedule() {
        final TraceKey createSyncTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                "SyncScheduler:configurePeriodicSyncSchedule");
        try {
            final Account syncAccount = mSyncAccount.getAccount();

            // Silently does nothing before initialization or while no sync account exists. A later
            // connectivity change or sync reschedules.
            if (!mInitializationLatch.isInitialized() || syncAccount == null) {
                return;
            }

            final long syncServiceFrequencySeconds;
            // With default config, this chooses between 90 minutes (5,400 s) in the background and
            // 5 minutes (300 s) in the foreground.
            if (isAppBackgrounded()) {
                syncServiceFrequencySeconds = mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds();
            } else {
                syncServiceFrequencySeconds = mSyncServiceConfig.getSyncServiceTimerSeconds();
            }
            scheduleNextPeriodicSync(syncServiceFrequencySeconds, syncAccount);
        } finally {
            Profiler.endTrace(createSyncTraceKey);
        }
    }

    /** Register a {@link SyncComponent} with the Sync Scheduler. */
    public void registerSyncComponent(@Nonnull final SyncComponent component) {
        // The per-trigger lists exist only after initialize(), so registration requires it to have
        // completed.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(component, "syncComponent");
        synchronized (mSyncComponents) {
            // A component is added once per trigger it declares. Registering it twice makes it run
            // twice per sync. performSync() looks up only the exact trigger, so a component runs
            // for ALL requests only if it lists ALL.
            for (final SyncTrigger syncTrigger : component.getSyncTriggers()) {
                mSyncComponents.get(syncTrigger).add(component);
            }
        }
    }

    /**
     * Perform a sync request for the given {@link Bundle}. All {@link SyncComponent}s that must receive
     * the {@link Bundle}'s sync trigger will be executed.
     */
    public void performSync(@Nonnull final Bundle bundle) {
        final TraceKey performSyncTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performSync",
                getClass().getSimpleName());
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(bundle, "bundle");

        // A missing key maps to ALL here. An unrecognised value maps to ALL in findByValue().
        final String syncTriggerString = bundle.getString(SyncTrigger.SYNC_KEY);
        final SyncTrigger syncTrigger;
        if (syncTriggerString != null) {
            syncTrigger = SyncTrigger.findByValue(syncTriggerString);
        } else {
            syncTrigger = SyncTrigger.ALL;
        }

        DLog.logf("Sync Framework: Received sync trigger: %s (%s)", syncTrigger.name(), syncTriggerString);

        // The wait comes before shouldRunNow(), so the background and network check reflects the
        // state after the delay.
        if (canDeferAfterForegroundEntry(syncTrigger)) {
            final TraceKey waitToSyncTraceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO,
                    "SyncScheduler:WaitToSyncIfJustForegrounded");
            waitUntilAbleToSyncIfInForeground();
            Profiler.endTrace(waitToSyncTraceKey);
        }

        if (shouldRunNow(syncTrigger)) {
            final List<SyncComponent> registeredSyncComponents;
            synchronized (mSyncComponents) {
                // Copied under the lock so components run without holding it. Registrations made
                // during a sync then cannot disturb iteration; they take effect on the next sync.
                registeredSyncComponents = Lists.newArrayList(mSyncComponents.get(syncTrigger));
            }
            Collections.sort(registeredSyncComponents, PRIORITY_ORDERING);

            DLog.logf("Sync Framework: Attempting to perform sync now based on trigger: %s", syncTrigger.name());
            for (final SyncComponent syncComponent : registeredSyncComponents) {
                // Each component is checked individually. Components refused by the policy are
                // skipped without events or traces.
                if (mSyncPolicyChecker.canSync(syncComponent, syncTrigger)) {
                    TraceKey syncRequestKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:performSync:%s",
                            getClass().getSimpleName(), syncComponent.getName());
                    final String syncComponentName = syncComponent.getName(); // local reference for QALog
                    final boolean initiatedByQaHook = bundle.getBoolean("initiated_by_qa_hook", false);

                    // SYNC_FINISH and the trace end are emitted even when a component throws. The
                    // exception still propagates, so later components and the reschedule below do
                    // not run.
                    try {
                        QALog.newQALog(QALog.QAEvent.SYNC_BEGIN)
                             .addMetric(QALog.QAMetric.SYNC_COMPONENT, syncComponentName)
                             .addMetric(QALog.QAMetric.INITIATED_BY_QA_HOOK, initiatedByQaHook)
                             .send();
                        syncComponent.performSync(syncTrigger);
                    } finally {
                        Profiler.endTrace(syncRequestKey);
                        QALog.newQALog(QALog.QAEvent.SYNC_FINISH)
                             .addMetric(QALog.QAMetric.SYNC_COMPONENT, syncComponentName)
                             .addMetric(QALog.QAMetric.INITIATED_BY_QA_HOOK, initiatedByQaHook)
                             .send();
                    }
                }
            }
        }
        // Reschedules after every request, including ones that did not run. The period then tracks
        // the current visibility and network state.
        configurePeriodicSyncSchedule();
        Profiler.endTrace(performSyncTraceKey);
    }

    @Override
    public void onWifiConnected() {
        // A network change can flip shouldRunPeriodicSync(), so the schedule is re-evaluated once
        // initialization is done.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onWanConnected() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    @Override
    public void onDisconnected() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        configurePeriodicSyncSchedule();
    }

    /** Call this method when the user de-registers in order to remove all sync accounts. */
    public void userInvalidated() {
        // mContext is set only by initialize(), so this waits for it before using the context.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.logf("Sync Framework: User was deregistered, cancelling periodic syncs and removing sync account");
        mSyncAccount.removeAllAccounts(mContext);
    }

    /** Call this when a new user registers in order to configure the sync timer. */
    public void newUserAcquired() throws InitializationException {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        DLog.logf("Sync Framework: New user acquired, creating a sync account and scheduling a periodic sync");
        mSyncAccount.refreshAccount(mContext);
        configurePeriodicSyncSchedule();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Request an immediate, manual and expedited sync with the {@link SyncTrigger#GLOBAL_SYNC} trigger.
     * Does nothing before initialization has completed.
     */
    public void scheduleGlobalSync() {
        // A no-op before initialization, where mContext would still be null.
        if (!mInitializationLatch.isInitialized()) {
            return;
        }

        /* Perform the next global sync immediately */
        RequestSyncServiceLauncher.newLauncher(mContext)
            .withManualFlag()
            .withExpeditedFlag()
            .withTrigger(SyncTrigger.GLOBAL_SYNC)
            .launch();
    }

    /** Schedule a sync for {@link ContentResolver} to perform after the given time period (in seconds). */
    private void scheduleNextPeriodicSync(final long timeSeconds, @Nonnull final Account syncAccount) {
        // Automatic sync and the periodic registration are switched together from the same
        // decision.
        final boolean shouldRunPeriodicSync = shouldRunPeriodicSync();

        ContentResolver.setSyncAutomatically(syncAccount, mSyncAuthority, shouldRunPeriodicSync);

        // Register a periodic sync request, or cancel existing ones if periodic syncs are not allowed
        if (shouldRunPeriodicSync) {
            DLog.logf("Sync Framework: Scheduling periodic sync at %s second frequency", timeSeconds);

            // Periodic syncs carry the periodic sync trigger in their extras
            final Bundle extras = new Bundle();
            // The extras carry PERIODIC_SYNC so performSync() receives that trigger rather than
            // ALL. Android updates the period of an existing periodic sync with the same account,
            // authority and extras instead of adding another.
            extras.putString(SyncTrigger.SYNC_KEY, SyncTrigger.PERIODIC_SYNC.getValue());
            ContentResolver.addPeriodicSync(syncAccount, mSyncAuthority, extras, timeSeconds);
        } else {
            cancelPeriodicSync(syncAccount);
        }
    }

    /**
     * Cancel any periodic sync intents resulting from a previous call to
     * {@link ContentResolver#addPeriodicSync(android.accounts.Account, String, Bundle, long)}.
     */
    void cancelPeriodicSync(@Nonnull final Account account) {
        DLog.logf("Sync Framework: Cancelling periodic sync");
        final List<PeriodicSync> periodicSyncs =
            ContentResolver.getPeriodicSyncs(account, mSyncAuthority);
        // Removes every periodic sync for this account and authority, whatever its extras.
        for (final PeriodicSync periodicSync : periodicSyncs) {
            ContentResolver.removePeriodicSync(periodicSync.account, periodicSync.authority,
                    periodicSync.extras);
        }
    }

    /** Returns {@code true} we can potentially defer the given triggered sync request. */
    private boolean canDeferAfterForegroundEntry(@Nonnull final SyncTrigger syncTrigger) {
        // Only startup and periodic requests wait after a foreground entry. Manual, account and
        // other triggers run without delay.
        return syncTrigger.equals(SyncTrigger.STARTUP) || syncTrigger.equals(SyncTrigger.PERIODIC_SYNC);
    }

    /**
     * Returns {@code true} if sync should run to server.
     *
     * <p>{@link SyncTrigger#DELAYED_PERIODIC_SYNC} never runs immediately. {@link SyncTrigger#PERIODIC_SYNC}
     * and {@link SyncTrigger#ALL} obey the background network settings, see {@link #shouldRunPeriodicSync()}.
     * All other triggers always run.
     */
    private boolean shouldRunNow(@Nonnull final SyncTrigger syncTrigger) {
        if (syncTrigger.equals(SyncTrigger.DELAYED_PERIODIC_SYNC)) {
            return false;
        }

        // Every trigger except PERIODIC_SYNC, ALL and DELAYED_PERIODIC_SYNC runs regardless of
        // network settings.
        if (!syncTrigger.equals(SyncTrigger.PERIODIC_SYNC) && !syncTrigger.equals(SyncTrigger.ALL)) {
            return true;
        }

        return shouldRunPeriodicSync();
    }

    /**
     * Returns {@code true} if periodic/all syncs should be performed.
     *
     * @see #shouldRunNow(SyncTrigger)
     */
    private boolean shouldRunPeriodicSync() {
        // A flag disables sync only while that network type is present. With defaults (WAN off,
        // Wifi on), background sync stops whenever a WAN connection exists, even if Wifi is also
        // connected.
        final boolean shouldDisableBackgroundWanSync = !mSyncServiceConfig.shouldAllowBackgroundWANSync()
            && mNetworkConnectionManager.hasWANConnection();

        final boolean shouldDisableBackgroundWifiSync = !mSyncServiceConfig.shouldAllowBackgroundWifiSync()
            && mNetworkConnectionManager.hasWifiConnection();

        // In the foreground this always returns true, whatever the network flags say.
        if ((shouldDisableBackgroundWanSync || shouldDisableBackgroundWifiSync) && isAppBackgrounded()) {
            return false;
        }

        return true;
    }

    /**
     * Counts as backgrounded when either the device is inactive or the app is not in the
     * foreground.
     */
    private boolean isAppBackgrounded() {
        final ApplicationVisibility applicationVisibility =
                mApplicationVisibilityTracker.getApplicationVisibility();
        // If the app is in the background or if the screen was turned off, we know that this is not a foreground sync request
        return !applicationVisibility.isDeviceActive()
               || !applicationVisibility.isAppInForeground();
    }

    /**
     * The JVM initializes the instance on the first getInstance() call, without explicit locking.
     */
    private static class Holder {
        private static final SyncScheduler INSTANCE = new SyncScheduler();
    }

    private static class PriorityOrdering implements Comparator<SyncComponent> {
        @Override
        public int compare(final SyncComponent leftOperand,
                           final SyncComponent rightOperand) {
            // Operands are swapped so the order is descending. Collections.sort is stable, so
            // equal priorities keep their registration order.
            return rightOperand.getPriority().getNumericPriority().compareTo(
                    leftOperand.getPriority().getNumericPriority());
        }
    }

    /**
     * Records the time the app enters the foreground, so that startup and periodic sync requests
     * are delayed until the configured foreground delay has passed.
     */
    private class DeferFirstSyncAfterEnteringForegroundListener
            implements ApplicationVisibilityTracker.ApplicationStateListener {

        /**
         * Only a not-foreground to foreground transition counts. Changes that stay in the
         * foreground do not restart the delay.
         */
        @Override
        public void onApplicationStateChanged(final ApplicationVisibility oldVisibility,
                                              final ApplicationVisibility newVisibility) {
            // Record the transition into the foreground
            if (!oldVisibility.isAppInForeground() && newVisibility.isAppInForeground()) {
                SyncScheduler.this.recordForegroundEntry();
            }
        }
    }
}
