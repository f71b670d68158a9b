/*
 * Coordinates application startup through a single shared instance. preInitializeWithValidContext
 * sets up the components that need only the Application. Callers then register blocking,
 * background and deferrable tasks, and startFullInitializationAsync runs them with eight built-in
 * core tasks on a four-thread pool. Core tasks and blocking calls share one latch; background and
 * deferrable tasks first wait on that latch and on AppInitializationTracker, then count down
 * latches of their own. The waitFor methods wait until the start method has submitted its work and
 * then on the matching latch, and cleanup waits for core and blocking work before clearing stored
 * settings.
 */
package com.amazon.avod.core;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.di.AppInitializationTracker;

import android.app.Application;
import android.content.Context;

import com.amazon.avod.DefaultShutdownRunnable;
import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.acos.BackgroundApplicationInstanceKiller;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.capabilities.DeviceCapabilities;
import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.experiments.MobileWeblabManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.AVODMAPPreinitialization;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.identity.ProfileChangeApplicationKiller;
import com.amazon.avod.identity.internal.PersistenceStore;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.session.perf.SessionMetrics;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.SystemMonitor;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.AppVersionHelper;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A collection of components requiring initialization.
 */
public class ApplicationComponents {
    /**
     * Blocking calls registered before start. They count down the same latch as the core tasks, so
     * waitForFullInitialization waits for them too. These lists are not synchronized; only the
     * started flag stops additions.
     */
    private final List<InitializationTask> mBlockingCalls = Lists.newLinkedList();
    /**
     * Background calls. Each runs only after the core latch reaches zero and application
     * initialization is reported done, then counts down mNonBlockingInitializationCallsFinished.
     */
    private final List<InitializationTask> mNonBlockingCalls = Lists.newLinkedList();
    /**
     * Deferrable calls. They run like background calls but also wait for activity initialization.
     * startFullInitializationAsync appends five tasks of its own here before it starts.
     */
    private final List<InitializationTask> mDeferrableCalls = Lists.newLinkedList();
    /**
     * Flipped once by startFullInitializationAsync through getAndSet; from then on every add
     * method throws IllegalStateException.
     */
    private final AtomicBoolean mInitializationStarted = new AtomicBoolean(false);
    /**
     * Counted down once the three completion latches below have been assigned. Every waitFor
     * method awaits this first, so it never reads a latch field before it is set. The
     * countDown/await pairing also makes those non-volatile assignments visible to the waiting
     * thread.
     */
    private final CountDownLatch mWaitForAsyncInitializationToStart = new CountDownLatch(1);
    /**
     * Null until start. It then holds the shared latch for core tasks plus blocking calls.
     */
    @Nullable private CountDownLatch mBlockingInitializationCallsFinished;
    /**
     * Null until start, then sized to the background list. With no background calls the count is
     * zero and waits return at once.
     */
    @Nullable private CountDownLatch mNonBlockingInitializationCallsFinished;
    /**
     * Null until start, then sized to the deferrable list, which always has at least the five
     * built-in tasks.
     */
    @Nullable private CountDownLatch mDeferrableInitializationCallsFinished;
    /**
     * Read by InitializeDeviceProperties on a pool thread. If preInitializeWithValidContext has
     * not run by then, DeviceCapabilities receives null.
     */
    private Application mApplication; /* assigned in {@link preInitializeWithValidContext} */

    /**
     * Private, so it is built only through SingletonHolder and these three steps run once, on the
     * thread that first calls getInstance. Each step is wrapped in an INFO trace; the first trace
     * begins before Profiler.initialize itself runs.
     */
    private ApplicationComponents() {
        // Initialize the profiler
        final TraceKey initializeKey = Profiler.beginTrace(TraceLevel.INFO, "Profiler:Initialize");
        Profiler.initialize();
        Profiler.endTrace(initializeKey);

        // Initialize the watchdog
        final TraceKey initWatchdog = Profiler.beginTrace(TraceLevel.INFO, "Watchdog:Initialize");
        Watchdog.getInstance().initialize();
        Profiler.endTrace(initWatchdog);

        // Initialize the system monitor
        final TraceKey systemMonitor = Profiler.beginTrace(TraceLevel.INFO, "SystemMonitor:Initialize");
        SystemMonitor.getInstance().initialize();
        Profiler.endTrace(systemMonitor);
    }

    /**
     * Returns the ApplicationComponents singleton.
     * @return the instance of {@code ApplicationComponents}.
     */
    public static ApplicationComponents getInstance() {
        // Holder idiom: the JVM initializes SingletonHolder, and so runs the constructor, exactly
        // once on the first call here, with no explicit locking.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initializes full service of application services that only need an
     * {@link android.app.Application} object, and calls basic methods.
     *
     * @param application that is passed to initialize our components with.
     * @param localeListProvider to provide the list of available locales
     */
    public void preInitializeWithValidContext(@Nonnull final Application application, @Nonnull final AndroidLocalization.LocaleListProvider localeListProvider, final boolean isSingleLocaleSupported) {
        // Everything here runs in order on the calling thread under one CRITICAL trace.
        // CacheComponent is initialized before mApplication is stored. The stored Application is
        // what InitializeDeviceProperties later hands to DeviceCapabilities.
        final TraceKey preInit = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:preInitializeWithValidContext");

        CacheComponent.getInstance().initialize(application);
        this.mApplication = application;

        // Initialize the ConfigRegistry
        ConfigRegistry.getInstance().initialize(application);

        // Initialize the SessionManager
        SessionManager.getInstance().initialize(application);

        // Initialize the network connection manager
        NetworkConnectionManager.getInstance().initialize(application);

        // Initialize ServiceTypesProxy with the framework delegate used for tracing.
        ServiceTypesProxy.getInstance().initialize(new ServiceTypesFrameworkProxy());

        // Initialize Localization.
        Localization.getInstance().initialize(application, ActiveActivities.getInstance(), localeListProvider);

        /* Initialize PlaybackActivityTracker. From this point on PlaybackActivityTracker
         is registered as a listener that gets activity lifecycle callbacks */
        PlaybackActivityTracker.getInstance().attachActivityLifecycleTracker(application);

        Profiler.endTrace(preInit);
    }

    /**
     * This registers a blocking initialization call. Those calls are finished before {@link #waitForFullInitialization()} returns.
     * All calls added with this method must be added before {@link #startFullInitializationAsync(InitParams)}.
     *
     * @throws IllegalStateException if full initialization work has already started.
     */
    public void addBlockingInitializationCall(@Nonnull final InitializationTask blockingCall, @Nonnull final String componentName) {
        // The null checks come before the started check, so a null argument fails with
        // NullPointerException even after start.
        Preconditions.checkNotNull(blockingCall, "blockingCall");
        Preconditions.checkNotNull(componentName, "componentName");

        // Once start has flipped the flag, the lists have already been read and queued, so a call
        // added later would never run; the exception reports that instead of silently dropping it.
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        // The wrapper gives each call its own INFO trace, named
        // "ApplicationComponents-BlockingInit:" followed by componentName.
        mBlockingCalls.add(new ProfiledInitializationTask(blockingCall, "ApplicationComponents-BlockingInit", componentName));
    }

    /**
     * Calls added with this method will be called in the background.
     *
     * @throws IllegalStateException if full initialization work has already started.
     */
    public void addBackgroundInitializationCall(@Nonnull final InitializationTask nonBlockingCall, @Nonnull final String componentName) {
        Preconditions.checkNotNull(nonBlockingCall, "nonBlockingCall");
        Preconditions.checkNotNull(componentName, "componentName");
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }

        // Traced as "ApplicationComponents-BackgroundInit:" plus componentName. It runs after the
        // core tasks and application initialization, and waitForFullInitialization does not wait
        // for it.
        mNonBlockingCalls.add(new ProfiledInitializationTask(nonBlockingCall, "ApplicationComponents-BackgroundInit", componentName));
    }

    /**
     * Callers that add calls to this method should be prepared to wait on them if they need those calls to have completed.
     *
     * @throws IllegalStateException if full initialization work has already started.
     */
    public void addDeferrableBackgroundInitializationCall(@Nonnull final InitializationTask deferrableCall, @Nonnull final String componentName) {
        Preconditions.checkNotNull(deferrableCall, "deferrableCall");
        Preconditions.checkNotNull(componentName, "componentName");
        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }

        // Traced as "ApplicationComponents-DeferrableBackgroundInit:" plus componentName. Only
        // waitForDeferrableComponents waits for these calls.
        mDeferrableCalls.add(new ProfiledInitializationTask(deferrableCall, "ApplicationComponents-DeferrableBackgroundInit", componentName));
    }

    /**
     * Initializes all components that have delayed initialization requirements.
     * @param initParams to use for initialization
     */
    public void startFullInitializationAsync(@Nonnull final InitParams initParams) {
        // The InitParams constructor already rejects null fields, so only the wrapper itself needs
        // checking here.
        Preconditions.checkNotNull(initParams, "initParams");

        // Initialize Insights in the background
        addDeferrableBackgroundInitializationCall(new InitializeInsights(initParams.mContext), "Insight");
        // Request the startup sync
        addDeferrableBackgroundInitializationCall(new InitiateSyncAtStartup(initParams.mContext), "SyncAtStartup");
        // Do not block on data cleanup
        addDeferrableBackgroundInitializationCall(new InitiateCacheComponentCleanup(), "CacheComponentCleanup");
        // Always refresh device properties
        addDeferrableBackgroundInitializationCall(new RefreshDevicePropertiesFromMAP(initParams.mContext), "RefreshDeviceProperties");
        // Refresh the identity cache
        addDeferrableBackgroundInitializationCall(new RefreshIdentityFromMAP(), "RefreshIdentityFromMAP");

        // The five built-in deferrable tasks are appended above while the flag is still false. On
        // a second call, the first of those adds already throws IllegalStateException before this
        // line is reached. If two first calls race, getAndSet lets only one of them continue.
        if (mInitializationStarted.getAndSet(true)) {
            throw new IllegalStateException("Async initialization can only be called once");
        }

        // All core tasks that need a context get this one.
        final Context context = initParams.mContext;

        // Core tasks, submitted in this order. Several block inside initialize() until another
        // component reports ready; for example InitializeSyncScheduler waits on Identity and
        // DeviceProperties. A blocked task keeps its pool thread, so list order decides which
        // tasks get the four threads first.
        final List<InitializationTask> initializationTasks =
                ImmutableList.of(new InitializeBackgroundProfileChecker(context),
                        new InitializeDeviceProperties(initParams),
                        new InitializeCacheComponent(context),
                        new InitializeMap(context),
                        new InitializeSession(),
                        new InitializeIdentity(context),
                        new InitializeServiceClient(context),
                        new InitializeSyncScheduler(context));

        // One latch covers core and blocking work. With three blocking calls it starts at 8 + 3 =
        // 11 and reaches zero only when all eleven InitializeRunnables have finished, whether they
        // succeeded or failed.
        final CountDownLatch countDownLatch = new CountDownLatch(initializationTasks.size() + mBlockingCalls.size());
        // One pool of four fixed threads runs core, blocking, background and deferrable work.
        // Tracing is left off for the executor, and each task opens its own traces.
        final ExecutorService updatableExecutor = ExecutorBuilder.newBuilderFor(this)
                .withFixedThreadPoolSize(4)
                .withoutTracing()
                .build();
        try {
            for (final InitializationTask initializationTask : initializationTasks) {
                updatableExecutor.execute(new InitializeRunnable(initializationTask, Optional.of(countDownLatch)));
            }

            // Assigned after the core tasks are queued and before the blocking calls. Both sets
            // count down this one latch, so the field covers them together.
            mBlockingInitializationCallsFinished = countDownLatch;
            for (final InitializationTask initializationTask : mBlockingCalls) {
                updatableExecutor.execute(new InitializeRunnable(initializationTask, Optional.of(countDownLatch)));
            }

            // Queues background and deferrable work on the same executor. Those tasks hold pool
            // threads while they wait inside WaitOnCore.
            startFullInitializationAsyncInner(updatableExecutor, countDownLatch);
        } finally {
            // shutdown lets already queued tasks run to completion but refuses new ones, so the
            // pool's threads end once startup work drains. This and the countDown below repeat the
            // inner method's finally; a second shutdown and a countDown on a latch already at zero
            // have no further effect.
            updatableExecutor.shutdown();
            // Runs in finally so the start latch is released even when submission throws.
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Kicks off execution of any tasks enqueued with
     * {@link #addBackgroundInitializationCall(InitializationTask, String)} and
     * {@link #addDeferrableBackgroundInitializationCall(InitializationTask, String)}
     *
     * @param updatableExecutor {@link ExecutorService} to use to execute the pending initialization tasks
     * @param countDownLatch count down latch to synchronize initialization tasks on
     */
    void startFullInitializationAsyncInner(final @Nonnull ExecutorService updatableExecutor,
                                               final @Nonnull CountDownLatch countDownLatch) {
        try {
            // Sized before any background task is queued. With two background calls it starts at
            // 2, and each InitializeRunnable counts it down once.
            mNonBlockingInitializationCallsFinished = new CountDownLatch(mNonBlockingCalls.size());
            // Kick off any non-blocking background tasks
            DLog.devf("AppInit: Initializing nonBlocking background tasks");
            // Each background task is wrapped twice. WaitOnCore holds it until the core latch is
            // zero and application initialization is reported done, without waiting for activity
            // initialization. InitializeRunnable then runs it and counts down the background
            // latch.
            for (final InitializationTask initializationTask : mNonBlockingCalls) {
                updatableExecutor.execute(new WaitOnCore(countDownLatch,
                                new InitializeRunnable(initializationTask, Optional.of(mNonBlockingInitializationCallsFinished)),
                                AppInitializationTracker.getInstance(),
                                WaitOnCore.WAIT_ON_APP_INIT, !WaitOnCore.WAIT_ON_ACTIVITY_INIT));
            }

            // Kick off any deferrable background tasks
            DLog.devf("AppInit: Initializing deferrable tasks");
            // Assigned the same way for deferrable calls, after the background tasks are already
            // queued.
            mDeferrableInitializationCallsFinished = new CountDownLatch(mDeferrableCalls.size());
            for (final InitializationTask deferrableInit : mDeferrableCalls) {
                // Same wrapping as above, but deferrable tasks also wait for activity
                // initialization before they run.
                updatableExecutor.execute(new WaitOnCore(countDownLatch,
                        new InitializeRunnable(deferrableInit, Optional.of(mDeferrableInitializationCallsFinished)),
                        AppInitializationTracker.getInstance(),
                        WaitOnCore.WAIT_ON_APP_INIT, WaitOnCore.WAIT_ON_ACTIVITY_INIT));
            }
        } finally {
            // This method shuts the executor down itself, so nothing more can be submitted to it
            // after it returns.
            updatableExecutor.shutdown();
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Returns the application data to a clean state: invalidates the shared service client
     * components and clears the stored configuration, except for persistent and localization data.
     */
    public void cleanup() {
        // wait for full initialization to finish
        waitForFullInitialization();

        // Runs only after waitForFullInitialization, so the core InitializeServiceClient task has
        // ended before its shared components are invalidated.
        ServiceClientSharedComponents.getInstance().invalidate();

        // Clear SharedPreferences for all ConfigTypes but LOCALIZATION, and PERSISTENT
        final ConfigType[] configSet = ConfigType.values();
        // Visits every ConfigType. Apart from the two exclusions, each type's SharedPreferences is
        // emptied.
        for (final ConfigType configType : configSet) {
            if (configType != ConfigType.PERSISTENT && configType != ConfigType.LOCALIZATION) {
                // commit() writes synchronously, so each clear is on disk before the loop moves to
                // the next type.
                ConfigRegistry.getInstance().getConfigEditor(configType).getSharedPreferences().edit().clear().commit();
            }
        }
    }

    /**
     * Waits for all blocking components to complete initialization.
     */
    public void waitForFullInitialization() {
        // Blocks without honoring interrupts, first until startFullInitializationAsync has
        // submitted its work, then until every core task and blocking call has finished.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        // If the thread is interrupted during either wait, Guava re-asserts its interrupt flag
        // once the wait ends.
        Uninterruptibles.awaitUninterruptibly(mBlockingInitializationCallsFinished);
    }

    /**
     * Waits for all non blocking components to complete initialization.
     */
    public void waitForNonBlockingComponents() {
        // Returns once every background call's InitializeRunnable has counted down. That cannot
        // happen before the core latch is zero, because WaitOnCore runs the task only afterward.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mNonBlockingInitializationCallsFinished);
    }

    /**
     * Waits for all deferred components to complete initialization.
     */
    public void waitForDeferrableComponents() {
        // Same pattern for deferrable calls, including the five built-in ones. Because the list is
        // never empty, this latch can only reach zero after activity initialization is reported.
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mDeferrableInitializationCallsFinished);
    }

    // Nested classes
    /**
     * Util type to use for argument passing.
     */
    public static class InitParams {
        /**
         * Immutable carrier. The core tasks share its context, and InitializeDeviceProperties
         * copies all five values into DeviceProperties.InitParams.
         */
        private final Context mContext;
        private final String mScreenWidthBucket;
        private final String mScreenDensityBucket;
        private final boolean mCompressedTextureSupported;
        private final String mTopLevelClient;

        public InitParams(@Nonnull final Context context,
                          @Nonnull final String screenWidthBucket,
                          @Nonnull final String screenDensityBucket,
                          final boolean compressedTextureSupported,
                          @Nonnull final String topLevelClient) {
            // Checked at construction, so a built InitParams never holds a null context or string.
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTopLevelClient = Preconditions.checkNotNull(topLevelClient, "topLevelClient");
        }

        /**
         * @return the {@link android.content.Context} that is wrapped in the object.
         */
        @Nonnull
        public Context getContext() {
            return mContext;
        }

        /**
         * @return the screenWidthBucket String describing the device's screen width.
         */
        @Nonnull
        public String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        /**
         * @return the screenDensityBucket String describing the device's screen density.
         */
        @Nonnull
        public String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        /**
         * @return whether the device supports the loading of compressed textures from the
         * GPU or not.
         */
        public boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }

        /**
         * @return the top level client of the app.
         */
        public String getTopLevelClient() {
            return mTopLevelClient;
        }
    }

    /**
     * An initialization step for a single component.
     */
    public interface InitializationTask {
        /**
         * Perform the initialization logic for a component.
         * @throws InitializationException Thrown when initialization task cannot complete
         */
        void initialize() throws InitializationException;
    }

    /**
     * Delegate for {@link ServiceTypesProxy.ServiceTypesProxyDelegate} that traces through the
     * {@link Profiler} and reports exceptions through {@link DLog}.
     */
    public static class ServiceTypesFrameworkProxy implements ServiceTypesProxy.ServiceTypesProxyDelegate {
        @Override
        public Object beginTrace(@Nullable final String name) {
            // All three beginTrace overloads forward to Profiler at DEBUG level and return the
            // TraceKey as an opaque Object.
            return Profiler.beginTrace(TraceLevel.DEBUG, name);
        }
        @Override
        public Object beginTrace(@Nullable final String name, @Nullable final Object arg) {
            return Profiler.beginTrace(TraceLevel.DEBUG, name, arg);
        }
        @Override
        public Object beginTrace(@Nullable final String name, @Nullable final Object arg1, @Nullable final Object arg2) {
            return Profiler.beginTrace(TraceLevel.DEBUG, name, arg1, arg2);
        }
        @Override
        public void endTrace(@Nullable final Object traceToken) {
            // Tokens that are not TraceKeys are ignored rather than cast. This includes null,
            // since instanceof is false for null.
            if (traceToken instanceof TraceKey) {
                Profiler.endTrace((TraceKey)traceToken);
            }
        }
        @Override
        public void exception(@Nonnull final Throwable throwable, @Nullable final String message, @Nullable final Object... args) {
            // Message and args are passed unchanged to DLog's formatted exception logging.
            DLog.exceptionf(throwable, message, args);
        }
    }

    /**
     * Adapts an InitializationTask to Runnable for the executor and signals completion on an
     * optional latch.
     */
    static final class InitializeRunnable implements Runnable {
        private final InitializationTask mInitializationTask;
        private final Optional<CountDownLatch> mOnInitializationComplete;

        public InitializeRunnable(final @Nonnull InitializationTask initializationTask,
                                  final @Nonnull Optional<CountDownLatch> onInitializationComplete) {
            mInitializationTask = initializationTask;
            mOnInitializationComplete = onInitializationComplete;
        }

        @Override
        public void run() {
            try {
                mInitializationTask.initialize();
            } catch (final InitializationException e) {
                // An InitializationException is handed to AppInitializationTracker and not
                // rethrown.
                AppInitializationTracker.getInstance().notifyInitializationError(e);
            } finally {
                // The latch counts down however initialize() ends. An InitializationException is
                // also reported to AppInitializationTracker; any other exception still propagates.
                if (mOnInitializationComplete.isPresent()) {
                    // Counting down here lets the waitFor methods return even when tasks fail. A
                    // latch at 3 with one failing task still reaches 0.
                    mOnInitializationComplete.get().countDown();
                }
            }
        }
    }

    /**
     * Deferrable task that re-reads device data from MAP.
     */
    static class RefreshDevicePropertiesFromMAP implements InitializationTask {
        private final Context mContext;

        public RefreshDevicePropertiesFromMAP(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() {
            // wait until DeviceProperties is initialized
            DeviceProperties.getInstance().waitOnInitialized();
            // The wait above blocks this pool thread until DeviceProperties reports itself
            // initialized, which the core InitializeDeviceProperties task brings about.
            DeviceProperties.getInstance().refreshDataFromMAP(mContext);
        }
    }

    static class InitiateCacheComponentCleanup implements InitializationTask {
        @Override
        public void initialize() throws InitializationException {
            // Runs as a deferrable task, so stale-data cleanup never delays
            // waitForFullInitialization.
            final TraceKey cleanupCacheData = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitiateCacheComponentCleanup");
            CacheComponent.getInstance().cleanupStaleData();
            Profiler.endTrace(cleanupCacheData);
            DLog.devf("AppInit: CacheComponent cleanup requested");
        }
    }

    static class InitiateSyncAtStartup implements InitializationTask {
        private final Context mContext;

        public InitiateSyncAtStartup(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Deferrable, so it runs only after the core latch is zero, by which point the core
            // InitializeSyncScheduler task has ended. The periodic schedule is set before the
            // one-off sync is launched, flagged expedited and manual with STARTUP as its trigger.
            SyncScheduler.getInstance().configurePeriodicSyncSchedule();
            RequestSyncServiceLauncher.newLauncher(mContext)
                    .withExpeditedFlag()
                    .withManualFlag()
                    .withTrigger(SyncTrigger.STARTUP)
                    .launch();
            DLog.devf("AppInit: Startup sync requested");
        }
    }

    static class InitializeSyncScheduler implements InitializationTask {
        private final Context mContext;

        public InitializeSyncScheduler(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // Wait for DeviceProperties and Identity to be initialized
            Identity.getInstance().waitOnInitializationUninterruptibly();
            DeviceProperties.getInstance().waitOnInitialized();

            final TraceKey initSyncScheduler = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeSyncScheduler");
            // Initialized only after both waits above return. This core task holds a pool thread
            // for the whole wait.
            SyncScheduler.getInstance().initialize(mContext);
            Profiler.endTrace(initSyncScheduler);
            DLog.devf("AppInit: SyncScheduler initialized");
        }
    }

    static class RefreshIdentityFromMAP implements InitializationTask {
        @Override
        public void initialize() throws InitializationException {
            // Waits for Identity to report initialized, then requests a refresh with LOCAL as its
            // source.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            Identity.getInstance().refreshIdentityAsync(Identity.RefreshSource.LOCAL);
        }
    }

    static class InitializeIdentity implements InitializationTask {
        private final Context mContext;

        public InitializeIdentity(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() {
            // Wait on the MAP connection to initialize
            Identity.getInstance().waitOnInitMapConnectionUninterruptibly();
            // The trace starts after the MAP connection wait, so it measures identity work and not
            // that wait.
            final TraceKey initIdentity = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeIdentity");
            // Registered before initializeFull. On each new user, the listener forces
            // DeviceProperties to re-read from MAP.
            Identity.getInstance().getIdentityChangeBroadcaster().addListener(new AppCompsIdentityChangeListener(mContext));

            // Do not proceed with initialization until DeviceProperties has initialized.
            DeviceProperties.getInstance().waitOnInitialized();

            try {
                // Called only once DeviceProperties reports ready, because of the wait just above.
                Identity.getInstance().initializeFull(mContext);
            } catch (final InitializationException e) {
                AppInitializationTracker.getInstance().notifyInitializationError(e);
                // After a failure this returns early, so AVODMAPPreinitialization is not started.
                // InitializeRunnable still counts down the core latch for this task.
                return;
            }

            // Reached only when initializeFull returned without an exception.
            AVODMAPPreinitialization.getInstance().startInitializationAsync();
            DLog.devf("AppInit: Identity initialized");

            Profiler.endTrace(initIdentity);
        }
    }

    static class InitializeServiceClient implements InitializationTask {
        private final Context mContext;

        public InitializeServiceClient(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() {
            final TraceKey initServiceClient = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeServiceClient");
            // ServiceClient and MetricsDebugger are set up before any of the waits below, without
            // waiting on other core tasks.
            ServiceClient.getInstance().initialize(mContext);

            // Use this value to control whether debugging is enabled in performance metrics.
            final boolean networkCallDebuggingEnabled = FrameworkDebugConfig.getInstance().isNetworkCallDebuggingEnabled();

            MetricsDebugger.getInstance().initialize(networkCallDebuggingEnabled);

            // These three waits cover the components handed to ServiceClientSharedComponents
            // below. Localization is not waited on here; it was initialized in
            // preInitializeWithValidContext.
            DeviceProperties.getInstance().waitOnInitialized();

            Identity.getInstance().waitOnInitMapConnectionUninterruptibly();

            // must wait until the session is initialized
            SessionManager.getInstance().waitOnInitialized();

            ServiceClientSharedComponents.getInstance().initialize(Identity.getInstance(),
                    DeviceProperties.getInstance(),
                    SessionManager.getInstance(),
                    Localization.getInstance());

            DLog.devf("AppInit: ServiceClient initialized");

            Profiler.endTrace(initServiceClient);
        }
    }

    static class InitializeSession implements InitializationTask {
        @Override
        public void initialize() {
            // Core task that retrieves the session id. InitializeServiceClient and
            // InitializeInsights wait on SessionManager being initialized.
            final TraceKey retrieveSessionId = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:RetrieveSessionId");

            // register session metrics before retrieving the session id
            SessionMetrics.getInstance().registerMetricsIfNeeded();
            SessionManager.getInstance().retrieveSessionId();

            DLog.devf("AppInit: SessionId initialized");

            Profiler.endTrace(retrieveSessionId);
        }
    }

    static class InitializeMap implements InitializationTask {
        private final Context mContext;
        /**
         * Created by a field initializer, which runs before the constructor assigns mContext. The
         * anonymous class reads mContext only when onDataLoaded is called, so it sees the assigned
         * context.
         */
        private final Identity.IdentityPersistenceDataLoadedCallback mCallback = new Identity.IdentityPersistenceDataLoadedCallback() {

            @Override
            public void onDataLoaded(@Nullable final PersistenceStore.IdentityPersistenceData data) {
                // The cache gets the last seen account before weblabs are set up. Both steps
                // accept a null data object.
                updateCacheComponent(data);
                initializeMobileWeblab(data);
            }

            private void initializeMobileWeblab(@Nullable final PersistenceStore.IdentityPersistenceData data) {
                final TraceKey initMWM = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeMobileWeblab");
                final MobileWeblabManager weblabManager = MobileWeblabManager.getInstance();
                final Identity identity = Identity.getInstance();
                // When data is null, null is passed for both the directed id and the marketplace.
                weblabManager.initialize(mContext,
                        ActiveWeblabs.getClientSdkWeblabs(),
                        data == null ? null : data.getDirectedId(),
                        data != null ? data.getAvMarketplace() : null);

                // Identity is captured here. The lambda calls getHouseholdInfo only when the
                // post-initialization task runs, after this method has returned.
                if (data == null) {
                    // Without persisted data, reinitialize weblabs with the household info once identity has initialized
                    identity.addPostInitializationTask(() -> weblabManager.reinitialize(identity.getHouseholdInfo()));
                }
                Profiler.endTrace(initMWM);
                DLog.devf("AppInit: MobileWeblabManager initialized");
            }

            private void updateCacheComponent(@Nullable final PersistenceStore.IdentityPersistenceData data) {
                // Passes the persisted directed id, or null when no data was loaded.
                CacheComponent.getInstance().setLastSeenAccountId(data != null ? data.getDirectedId() : null);
            }
        };

        public InitializeMap(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            final TraceKey initMap = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeMap");
            // Identity receives the callback, which applies the loaded persisted data to the cache
            // and the weblab manager.
            Identity.getInstance().initializeMap(mContext, mCallback);
            Profiler.endTrace(initMap);
            DLog.devf("AppInit: MAP initialized");
        }
    }

    static class InitializeCacheComponent implements InitializationTask {
        private final Context mContext;

        public InitializeCacheComponent(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // The traced work stores the current app version. It is read through one
            // AppVersionHelper and written through another built on the same context.
            final TraceKey initializeCacheComp = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeCacheComponent");

            /**
             ** This block of code persists the current app version in preferences
             */
            final AppVersionHelper checkAppVersion = new AppVersionHelper(mContext);
            final AppVersionHelper getCurrentAppVersion = new AppVersionHelper(mContext);
            checkAppVersion.writeCurrentAppVersionToPreference(getCurrentAppVersion.getCurrentAppVersion());

            Profiler.endTrace(initializeCacheComp);
            DLog.devf("AppInit: CacheComponents initialized");
        }
    }

    /**
     * Not static, because it reads the outer instance's mApplication. It can therefore only be
     * created from an ApplicationComponents instance, as startFullInitializationAsync does.
     */
    class InitializeDeviceProperties implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeDeviceProperties(final @Nonnull InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            final TraceKey initDeviceProps = Profiler.beginTrace(TraceLevel.CRITICAL, "ApplicationComponents:InitializeDeviceProperties");
            // Copies all five InitParams values into DeviceProperties' own parameter type.
            final DeviceProperties.InitParams params = new DeviceProperties.InitParams(mInitParams.getContext(),
                    mInitParams.getScreenWidthBucket(),
                    mInitParams.getScreenDensityBucket(),
                    mInitParams.isCompressedTextureSupported(),
                    mInitParams.getTopLevelClient());
            DeviceProperties.getInstance().initialize(params);

            // DeviceCapabilities follows DeviceProperties in the same task. It uses the
            // Application saved by preInitializeWithValidContext, not the InitParams context.
            DeviceCapabilities.getInstance().initialize(ApplicationComponents.this.mApplication);

            Profiler.endTrace(initDeviceProps);
            DLog.devf("AppInit: DeviceProperties initialized");
        }
    }

    static class InitializeBackgroundProfileChecker implements InitializationTask {
        private final Context mContext;

        public InitializeBackgroundProfileChecker(final @Nonnull Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            // First core task submitted. The killer is set up with a DefaultShutdownRunnable
            // before the background-user check runs.
            ProfileChangeApplicationKiller.getInstance().initialize(mContext, new DefaultShutdownRunnable());
            BackgroundApplicationInstanceKiller.killApplicationIfBackgroundUser();
        }
    }

    static class InitializeInsights implements InitializationTask {
        private final Context mContext;

        InitializeInsights(final @Nonnull Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public void initialize() throws InitializationException {
            // Identity, DeviceProperties, full Localization and the session must all report ready
            // before the reporter starts. Localization's full initialization is awaited nowhere
            // else in this class.
            Identity.getInstance().waitOnInitializationUninterruptibly();
            DeviceProperties.getInstance().waitOnInitialized();
            Localization.getInstance().waitOnFullInitialization();
            SessionManager.getInstance().waitOnInitialized();
            InsightsEventReporter.getInstance().initialize(mContext);
        }
    }

    private static class AppCompsIdentityChangeListener extends IdentityChangeListener {
        private final Context mContext;

        private AppCompsIdentityChangeListener(@Nonnull final Context context) {
            mContext = Preconditions.checkNotNull(context, "context");
        }

        @Override
        public void onNewUserAcquired(@Nonnull HouseholdInfo householdInfo) {
            // Each newly acquired user forces a DeviceProperties refresh from MAP, using the
            // context captured when InitializeIdentity registered this listener.
            DeviceProperties.getInstance().forceRefreshDataFromMAP(mContext);
        }
    }

    static class WaitOnCore implements Runnable {
        /**
         * Both constants are true. Callers negate one to pass false, as the background tasks do
         * with !WAIT_ON_ACTIVITY_INIT.
         */
        static final boolean WAIT_ON_APP_INIT = true,
                WAIT_ON_ACTIVITY_INIT = true;
        private final Runnable mDelegate;
        private final CountDownLatch mWaitOnCore;
        private final AppInitializationTracker mAppInitializationTracker;
        private final boolean mShouldWaitOnAppInit;
        private final boolean mShouldWaitOnActivityInit;

        WaitOnCore(final @Nonnull CountDownLatch waitOnCore, final @Nonnull Runnable runnable,
                               final @Nonnull AppInitializationTracker appInitializationTracker,
                               final boolean shouldWaitOnAppInit,
                               final boolean shouldWaitOnActivityInit) {
            mDelegate = Preconditions.checkNotNull(runnable, "runnable");
            mWaitOnCore = Preconditions.checkNotNull(waitOnCore, "waitOnCore");
            mAppInitializationTracker = Preconditions.checkNotNull(appInitializationTracker, "appInitializationTracker");
            mShouldWaitOnAppInit = shouldWaitOnAppInit;
            mShouldWaitOnActivityInit = shouldWaitOnActivityInit;
        }

        @Override
        public void run() {
            final TraceKey traceKey = Profiler.beginTrace(TraceLevel.VERBOSE, "WaitOnCore");
            try {
                // The core latch is awaited first, then the tracker waits selected by the two
                // flags.
                this.mWaitOnCore.await();
                if (mShouldWaitOnAppInit) {
                    DLog.devf("AppInit: Waiting for Application Initialization");
                    mAppInitializationTracker.waitUntilAfterApplicationInitializationUninterruptibly("ApplicationComponents");
                    DLog.devf("AppInit: Finished waiting for Application Initialization");
                }
                if (mShouldWaitOnActivityInit) {
                    DLog.devf("AppInit: Waiting for Activity Initialization");
                    mAppInitializationTracker.waitUntilAfterActivityInitializationUninterruptibly("ApplicationComponents");
                    DLog.devf("AppInit: Finished waiting for Activity Initialization");
                }
            } catch (final InterruptedException e) {
                // On interrupt, the flag is restored and the delegate never runs, so its
                // InitializeRunnable is skipped and that task's latch is not counted down.
                Thread.currentThread().interrupt();
                // Return right away since we cannot guarantee initialization requirements were satisfied
                return;
            } finally {
                // The trace ends before the delegate runs, so it measures only the waiting.
                Profiler.endTrace(traceKey);
            }
            // Runs outside the try, so an exception from the delegate is not caught by the
            // interrupt handling above.
            this.mDelegate.run();
        }
    }

    private static class ProfiledInitializationTask implements InitializationTask {
        private final InitializationTask mInitializationTask;
        private final String mType;
        private final String mName;

        ProfiledInitializationTask(@Nonnull final InitializationTask initializationTask, @Nonnull final String type, @Nonnull final String name) {
            mInitializationTask = Preconditions.checkNotNull(initializationTask, "initializationTask");
            mType = Preconditions.checkNotNull(type, "type");
            mName = Preconditions.checkNotNull(name, "name");
        }

        @Override
        public void initialize() throws InitializationException {
            // The trace name is the type and the name joined by a colon, for example
            // "ApplicationComponents-BackgroundInit:" followed by the component name.
            final TraceKey key = Profiler.beginTrace(TraceLevel.INFO, "%s:%s", mType, mName);
            try {
                mInitializationTask.initialize();
            } finally {
                // Closed in finally, so a throwing task still ends its trace before the exception
                // reaches InitializeRunnable.
                Profiler.endTrace(key);
            }
        }
    }

    private static final class SingletonHolder {
        public static final ApplicationComponents INSTANCE = new ApplicationComponents();
    }
}
