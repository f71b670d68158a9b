package com.amazon.avod.playback.core;

import amazon.android.config.ConfigRegistry;
import amazon.android.di.AppInitializationTracker;

import android.app.Application;
import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.cache.CacheComponent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.config.FrameworkDebugConfig;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.InitializationException;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.experiments.MobileWeblabManager;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.IdentityChangeListener;
import com.amazon.avod.insights.InsightsEventReporter;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.locale.Localization;
import com.amazon.avod.locale.PlaybackLocalization;
import com.amazon.avod.locale.internal.ActiveActivities;
import com.amazon.avod.perf.MetricsDebugger;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.playback.weblabs.PlaybackWeblabs;
import com.amazon.avod.servicetypes.ServiceTypesProxy;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.SystemMonitor;
import com.amazon.avod.threading.Watchdog;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.PlaybackActivityTracker;
import com.amazon.avod.util.display.metrics.ConfigurationCache;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.amazon.bolthttp.HttpInterceptor;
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
 * This is a global location to define all internal components. This is responsible for handling the low level
 * initialization process, and documenting the relationships between the various components.
 *
 * NOTE: always use lazy initialization when you can! The goal is to reduce the overhead by just referencing this or
 * some other singleton
 */
public class ApplicationComponents {

    /**
     * InitializationTask is the smallest unit on work which can reasonably
     * be dispatched in a background thread. This should only dO A SINGLE THING.
     */
    public interface InitializationTask {
        /**
         * Subclasses should only do a single task here. Even though a subclass may be initializing
         * many objects, only one entity should be calling initialize on those classes (this class).
         *
         * Implementations should throw an InitializationException in order to communicate back any error conditions
         * that occurred. This will eventually be communicated to the application.
         */
        void initialize() throws InitializationException;
    }

    /**
     * Immutable bundle of startup inputs. Every reference argument is null-checked in the
     * constructor, so the getters never return null.
     */
    public static class InitParams {
        @Nonnull
        private final Context mContext;
        @Nonnull
        private final String mScreenWidthBucket;
        @Nonnull
        private final String mScreenDensityBucket;
        @Nonnull
        private final boolean mCompressedTextureSupported;
        @Nonnull
        private final TokenCache mTokenCache;
        @Nonnull
        private final String mDeviceId;
        @Nonnull
        private final String mDeviceTypeId;
        @Nonnull
        private final String mTerminatorId;
        @Nonnull
        private final HttpInterceptor mCustomHttpInterceptor;

        public InitParams(@Nonnull final Context context,
                          @Nonnull final String screenWidthBucket,
                          @Nonnull final String screenDensityBucket,
                          final boolean compressedTextureSupported,
                          @Nonnull final TokenCache tokenCache,
                          @Nonnull final String deviceId,
                          @Nonnull final String deviceTypeId,
                          @Nonnull final String terminatorId,
                          @Nonnull final HttpInterceptor httpInterceptor)
        {
            mContext = Preconditions.checkNotNull(context, "context");
            mScreenWidthBucket = Preconditions.checkNotNull(screenWidthBucket, "screenWidthBucket");
            mScreenDensityBucket = Preconditions.checkNotNull(screenDensityBucket, "screenDensityBucket");
            mCompressedTextureSupported = compressedTextureSupported;
            mTokenCache = Preconditions.checkNotNull(tokenCache, "tokenCache");
            mDeviceId = Preconditions.checkNotNull(deviceId, "deviceId");
            mDeviceTypeId = Preconditions.checkNotNull(deviceTypeId, "deviceTypeId");
            mTerminatorId = Preconditions.checkNotNull(terminatorId, "terminatorId");
            mCustomHttpInterceptor = Preconditions.checkNotNull(httpInterceptor, "httpInterceptor");
        }

        @Nonnull
        public Context getContext() {
            return mContext;
        }

        @Nonnull
        public String getScreenWidthBucket() {
            return mScreenWidthBucket;
        }

        @Nonnull
        public String getScreenDensityBucket() {
            return mScreenDensityBucket;
        }

        @Nonnull
        public boolean isCompressedTextureSupported() {
            return mCompressedTextureSupported;
        }

        @Nonnull
        public TokenCache getTokenCache() {
            return mTokenCache;
        }

        @Nonnull
        public String getDeviceId() {
            return mDeviceId;
        }

        @Nonnull
        public String getDeviceTypeId() {
            return mDeviceTypeId;
        }

        @Nonnull
        public String getTerminatorId() {
            return mTerminatorId;
        }

        public HttpInterceptor getCustomHttpInterceptor() {
            return mCustomHttpInterceptor;
        }
    }

    /**
     * A list of initialization calls to make. Any class that has a set of work that can be performed
     * concurrently should create an InitializationTask and add it here.
     */
    private final List<InitializationTask> mBlockingCalls = Lists.newLinkedList();

    /**
     * Like mBlockingCalls, however tasks in here are not awaited, and the
     * latch, etc. is fire-and-forget
     */
    private final List<InitializationTask> mNonBlockingCalls = Lists.newLinkedList();

    /**
     * Counted down as each blocking call finishes initializing.
     */
    @Nullable
    private CountDownLatch mBlockingInitializationCallsFinished;

    /**
     * Set when full initialization starts. This is required to ensure that the initialization call lists
     * are not modified once initialization has started.
     */
    private final AtomicBoolean mInitializationStarted = new AtomicBoolean(false);

    /**
     * Simple latch to ensure callers can block until the async initialization has been *initiated*
     */
    private final CountDownLatch mWaitForAsyncInitializationToStart = new CountDownLatch(1);

    /**
     * Single instance, reached only through getInstance.
     */
    private ApplicationComponents() { }

    public static ApplicationComponents getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initialize Profiler and the all the supporting background processors.
     *
     */
    public void initializeProfilerAndMonitors() {
        // This should be initialized first, before any Watchdog counters are registered.
        Profiler.initialize();

        // Register the metrics for the background trace process
        registerMetrics();

        // These start last, after the profiler and metric registration above.
        Watchdog.getInstance().initialize();
        SystemMonitor.getInstance().initialize();
    }

    /**
     * Pre-initialize components where we have a valid context (but not necessarily a valid user).
     * Any components that initialize here should be ready to use before moving on to full async initialization.
     * (this is likely going to just happen on the main thread anyway).
     */
    public void preInitializeWithValidContext(@Nonnull final Application application,
                                              @Nonnull final AndroidLocalization.LocaleListProvider localeProvider) {
        // The cache is set up and given its account id before the trace below begins, so this work
        // is not counted in that trace.
        CacheComponent cacheComponent = CacheComponent.getInstance();
        cacheComponent.initialize(application);
        cacheComponent.setLastSeenAccountId("xxaivxx");
        ConfigurationCache.getInstance().initialize(application);

        final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ApplicationComponents:preInitializeWithValidContext");
        // Registered before full identity initialization starts, so every later user or
        // marketplace change clears experiment state.
        PlaybackIdentity.getInstance().getIdentityChangeBroadcaster().addListener(new AppCompsIdentityChangeListener());

        // Components which can be initialized now that we have a valid context
        ConfigRegistry.getInstance().initialize(application);
        SessionManager.getInstance().initialize(application);
        NetworkConnectionManager.getInstance().initialize(application);

        ServiceTypesProxy.getInstance().initialize(new ServiceTypesFrameworkProxy());

        PlaybackLocalization.getInstance().initialize(application,
                ActiveActivities.getInstance(),
                localeProvider);
        Localization.getInstance().initialize(application, ActiveActivities.getInstance(), localeProvider);
        PlaybackActivityTracker.getInstance().attachActivityLifecycleTracker(application);

        Profiler.endTrace(key);
    }

    /**
     * Allows you to add InitializationTasks prior to starting full async initialization.
     *
     * @throws IllegalStateException if the list of InitializationTasks is already being processed (dispatched)
     */
    public void addBlockingInitializationCall(@Nonnull final InitializationTask blockingCall,
                                              @Nonnull final String componentName) {
        Preconditions.checkNotNull(blockingCall, "blockingCall");
        Preconditions.checkNotNull(componentName, "componentName");

        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        // Wrapped so each call gets its own INFO trace, named like
        // "ApplicationComponents-BlockingInit:<componentName>".
        mBlockingCalls.add(new ProfiledInitializationTask(blockingCall,
                "ApplicationComponents-BlockingInit",
                componentName));
    }

    /**
     * Allows you to add non-blocking InitializationTasks prior to starting full async initialization.
     *
     * @throws IllegalStateException if the list of InitializationTasks is already being processed (dispatched)
     */
    public void addBackgroundInitializationCall(@Nonnull final InitializationTask nonBlockingCall,
                                                @Nonnull final String componentName) {
        Preconditions.checkNotNull(nonBlockingCall, "nonBlockingCall");
        Preconditions.checkNotNull(componentName, "componentName");

        if (mInitializationStarted.get()) {
            throw new IllegalStateException("Can't add new calls after initialization has started");
        }
        // Same wrapping as blocking calls, with the "ApplicationComponents-BackgroundInit" trace
        // type.
        mNonBlockingCalls.add(new ProfiledInitializationTask(nonBlockingCall,
                "ApplicationComponents-BackgroundInit",
                componentName));
    }

    /**
     * Spawns an async multi-threaded initialization process.
     */
    public void startFullInitializationAsync(@Nonnull final InitParams initParams) {
        Preconditions.checkNotNull(initParams, "initParams");

        // Initialize Insights in the background
        addBackgroundInitializationCall(() -> InsightsEventReporter.getInstance().initialize(initParams.mContext), "Insight");

        // getAndSet checks and sets in one atomic step, so a second call, even a concurrent one,
        // throws and the tasks run only once.
        if (mInitializationStarted.getAndSet(true)) {
            throw new IllegalStateException("Async initialization can only be called once");
        }

        final Context context = initParams.mContext;

        // Core tasks run concurrently. Any ordering between them comes only from waits inside the
        // tasks. For example, InitializeServiceClient waits for device identity, the token
        // connection and the session, and InitializeIdentity waits for the shared service client
        // components.
        final ImmutableList<InitializationTask> allTasks = ImmutableList.of(
                new InitializeDeviceProperties(initParams),
                new InitializeCacheComponent(context),
                new InitializeTokenCache(initParams),
                new InitializeSession(),
                new InitializeExperimentManager(context),
                new InitializeServiceClient(context, initParams.mCustomHttpInterceptor),
                new InitializeIdentity(context, initParams.getTerminatorId()));

        // One pool serves core tasks and registered calls. With 7 core tasks, at most 4 run at
        // once and the rest queue. A core task that waits on another holds its thread while
        // waiting, so the pool must stay large enough for awaited tasks to still get a thread.
        final int concurrentCallCountForBlocking = 4;

        // One count per core task, counted down however the task ends.
        final CountDownLatch allCallsFinishedLatch = new CountDownLatch(allTasks.size());

        final ExecutorService executor = ExecutorBuilder.newBuilderFor(this)
                .withFixedThreadPoolSize(concurrentCallCountForBlocking)
                .withoutTracing()
                .build();

        try {
            for (final InitializationTask task : allTasks) {
                // Core tasks are submitted before any registered call.
                executor.execute(new InitializeRunnable(task, Optional.of(allCallsFinishedLatch)));
            }
            // Registered calls are queued after the core tasks and wait on the same latch before
            // running.
            startFullInitializationAsyncInner(executor, allCallsFinishedLatch);
        } finally {
            // shutdown lets queued tasks finish and refuses new ones. This runs even if submission
            // throws, so waitForFullInitialization callers are released. A second countDown on a
            // latch already at zero has no effect.
            executor.shutdown();
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    // Package private for testing.
    void startFullInitializationAsyncInner(@Nonnull final ExecutorService executor,
                                           @Nonnull final CountDownLatch allCallsFinishedLatch) {

        try {
            // Sized from the blocking list, which can no longer grow because
            // mInitializationStarted is already true. An empty list gives a count of 0, and
            // awaiting it returns at once.
            mBlockingInitializationCallsFinished = new CountDownLatch(mBlockingCalls.size());
            for (final InitializationTask blockingCall : mBlockingCalls) {
                // Blocking calls wait only for the core tasks, not for application initialization.
                // Each one counts down the blocking latch when it ends.
                executor.execute(
                        new WaitOnCore(
                                allCallsFinishedLatch,
                                new InitializeRunnable(blockingCall, Optional.of(mBlockingInitializationCallsFinished)),
                                AppInitializationTracker.getInstance(),
                                !WaitOnCore.WAIT_ON_APP_INIT));
            }

            // Background calls also wait for application initialization. They count nothing down,
            // so nothing here waits for them.
            for (final InitializationTask nonBlockingCall : mNonBlockingCalls) {
                executor.execute(
                        new WaitOnCore(
                                allCallsFinishedLatch,
                                new InitializeRunnable(nonBlockingCall, Optional.absent()),
                                AppInitializationTracker.getInstance(),
                                WaitOnCore.WAIT_ON_APP_INIT));
            }
        } finally {
            // Make sure we call shutdown so we can avoid thread leaks in the event something goes
            // horribly wrong (throw inside initialize).
            executor.shutdown();
            mWaitForAsyncInitializationToStart.countDown();
        }
    }

    /**
     * Waits for the start latch first, because mBlockingInitializationCallsFinished is assigned
     * only once startup begins. It then waits for every blocking call to finish.
     */
    public void waitForFullInitialization() {
        Uninterruptibles.awaitUninterruptibly(mWaitForAsyncInitializationToStart);
        Uninterruptibles.awaitUninterruptibly(mBlockingInitializationCallsFinished);
    }

    private void registerMetrics() {
    }

    /**
     * This class represents all the network calls which are part of
     * the full, asynchronous, multi-threaded startup process.
     */
    static class InitializeIdentity implements InitializationTask {
        private final Context mContext;
        private final String mTerminatorId;

        InitializeIdentity(@Nonnull final Context context, @Nullable final String terminatorClassId) {
            mContext = context;
            mTerminatorId = terminatorClassId;
        }

        @Override
        public void initialize() {
            final TraceKey initIdentityTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ApplicationComponents:InitializeIdentity");

            // Needs the shared service client components and the cache. InitializeServiceClient
            // waits only for the token connection, not for full identity, so the two tasks do not
            // wait on each other.
            ServiceClientSharedComponents.getInstance().waitForInitializationUninterruptibly();
            CacheComponent.getInstance().waitOnInitialized();

            try {
                PlaybackIdentity.getInstance().initializeFull(mContext, mTerminatorId);
                // The full identity, on the sign-in library's accounts, which the downloads, MAP
                // broadcasts and insights read: its MAP connection (whose persisted account and
                // marketplace start the client SDK's weblabs, reinitialized with the household when
                // none is persisted), then, once DeviceProperties is initialized, its household.
                Identity.getInstance().initializeMap(mContext, data -> {
                    CacheComponent.getInstance().setLastSeenAccountId(data != null ? data.getDirectedId() : null);
                    MobileWeblabManager.getInstance().initialize(mContext, ActiveWeblabs.getClientSdkWeblabs(),
                            data == null ? null : data.getDirectedId(), data != null ? data.getAvMarketplace() : null);
                    if (data == null) {
                        Identity.getInstance().addPostInitializationTask(() ->
                                MobileWeblabManager.getInstance().reinitialize(Identity.getInstance().getHouseholdInfo()));
                    }
                });
                DeviceProperties.getInstance().waitOnInitialized();
                Identity.getInstance().initializeFull(mContext);
            } catch (final InitializationException e) {
                AppInitializationTracker.getInstance().notifyInitializationError(e);
                return;
            }
            DLog.logf("Identity initialized");
            Profiler.endTrace(initIdentityTrace);
        }
    }

    /**
     * This class represents all the network calls which are part of
     * the full, asynchronous, multi-threaded startup process.
     */
    static class InitializeServiceClient implements InitializationTask {
        private final Context mContext;
        private final HttpInterceptor mCustomHttpInterceptor;

        public InitializeServiceClient(@Nonnull final Context context,
                                       @Nullable final HttpInterceptor customHttpInterceptor)
        {
            mContext = context;
            mCustomHttpInterceptor = customHttpInterceptor;
        }

        @Override
        public void initialize() {
            final TraceKey initServiceClientTrace = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ApplicationComponents:InitializeServiceClient");
            // These two calls run before the waits below, so they do not depend on device
            // identity, the token or the session.
            ServiceClient.getInstance().initialize(mContext);
            final boolean collectHttpStats = FrameworkDebugConfig.getInstance().isNetworkCallDebuggingEnabled();
            MetricsDebugger.getInstance().initialize(collectHttpStats);
            // Each of these is finished by another core task or by pre-initialization running on
            // other threads.
            AndroidDeviceIdentity.getInstance().waitOnInitialized();
            PlaybackIdentity.getInstance().waitOnInitTokenConnectionUninterruptibly();
            SessionManager.getInstance().waitOnInitialized();
            ServiceClientSharedComponents.getInstance().initializeServiceClient(
                    PlaybackIdentity.getInstance(),
                    AndroidDeviceIdentity.getInstance(),
                    SessionManager.getInstance(),
                    PlaybackLocalization.getInstance(),
                    mCustomHttpInterceptor);
            DLog.logf("ServiceClient initialized");
            Profiler.endTrace(initServiceClientTrace);
        }
    }

    /**
     * This class represents all calls which are part of the full, asynchronous and multi-threaded
     * startup process.
     */
    static class InitializeSession implements InitializationTask {
        @Override
        public void initialize() {
            final TraceKey retrieveSessionId = Profiler.beginTrace(Profiler.TraceLevel.CRITICAL, "ApplicationComponents:RetrieveSessionId");
            SessionManager.getInstance().retrieveSessionId();
            DLog.logf("SessionId initialized");
            Profiler.endTrace(retrieveSessionId);
        }
    }

    /**
     * This class represents all calls which are part of the full, asynchronous and multi-threaded
     * startup process.
     */
    static class InitializeTokenCache implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeTokenCache(@Nonnull final InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            PlaybackIdentity.getInstance().initializeTokenCache(mInitParams.getTokenCache());
            DLog.devf("MAP initialized");
        }
    }

    /**
     * This class represents all calls which are part of the full, asynchronous and multi-threaded
     * startup process.
     */
    static class InitializeCacheComponent implements InitializationTask {
        private final Context mContext;

        public InitializeCacheComponent(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            CacheComponent cacheComponent = CacheComponent.getInstance();

            // The sync is forced only when the QA cold-start setting is on. The cache itself was
            // initialized in preInitializeWithValidContext.
            if (QASettings.getInstance().isForceColdStartEnabled()) {
                cacheComponent.getRefreshTriggerer().trigger(TriggerableExpiryEvent.FORCE_SYNC);
            }

            DLog.devf("CacheComponents initialized");
        }
    }

    /**
     * This class represents all calls which are part of the full, asynchronous and multi-threaded
     * startup process.
     */
    static class InitializeDeviceProperties implements InitializationTask {
        private final InitParams mInitParams;

        public InitializeDeviceProperties(@Nonnull final InitParams initParams) {
            mInitParams = initParams;
        }

        @Override
        public void initialize() throws InitializationException {
            try {
                // An InitializationException propagates to InitializeRunnable, which reports it
                // and still counts down the core latch.
                AndroidDeviceIdentity.getInstance().initialize(mInitParams);
                DeviceProperties.getInstance().initialize(new DeviceProperties.InitParams(mInitParams.getContext(),
                        mInitParams.getScreenWidthBucket(), mInitParams.getScreenDensityBucket(),
                        mInitParams.isCompressedTextureSupported(), mInitParams.getTerminatorId()));
            } catch (final InitializationException e) {
                throw e;
            }
            DLog.devf("DeviceProperties initialized");
        }
    }

    /**
     * This class represents all calls which are part of the full, asynchronous and multi-threaded
     * startup process.
     */
    static class InitializeExperimentManager implements InitializationTask {
        private final Context mContext;

        public InitializeExperimentManager(@Nonnull final Context context) {
            mContext = context;
        }

        @Override
        public void initialize() throws InitializationException {
            DLog.logf("Configuring weblabs %s", PlaybackWeblabs.WEBLABS);
            // The weblab list is supplied as a method reference, so it is read whenever
            // ExperimentManager calls it, not here. Dependencies are set before the asynchronous
            // start.
            ExperimentManager.getInstance().setInitializationDependencies(mContext, PlaybackWeblabs::getWeblabs);
            ExperimentManager.getInstance().startInitializationAsync();
        }
    }

    /**
     * Wraps a (generally ExecutorService-dispatched) runnable to be run only after a set of
     * dependencies have finished.
     */
    static class WaitOnCore implements Runnable {
        /**
         * Holds a pool thread while waiting, so each queued wrapper occupies one of the fixed
         * threads until the core latch opens.
         */
        private final CountDownLatch mWaitOnCore;
        private final Runnable mDelegate;
        private final AppInitializationTracker mAppInitializationTracker;
        private final boolean mShouldWaitOnAppInit;

        static final boolean WAIT_ON_APP_INIT = true;

        WaitOnCore(@Nonnull final CountDownLatch waitOnCore,
                   @Nonnull final Runnable delegate,
                   @Nonnull final AppInitializationTracker appInitializationTracker,
                   final boolean shouldWaitOnAppInit)
        {
            mDelegate = Preconditions.checkNotNull(delegate, "runnable");
            mWaitOnCore = Preconditions.checkNotNull(waitOnCore, "waitOnCore");
            mAppInitializationTracker = Preconditions.checkNotNull(appInitializationTracker, "appInitializationTracker");
            mShouldWaitOnAppInit = shouldWaitOnAppInit;
        }

        @Override
        public void run() {
            final TraceKey initializationWaitTrace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "WaitOnCore");
            try {
                // If interrupted, the delegate is skipped and the interrupt flag restored, so that
                // task neither runs nor counts anything down.
                mWaitOnCore.await();
                if (mShouldWaitOnAppInit) {
                    mAppInitializationTracker.waitUntilAfterApplicationInitializationUninterruptibly("ApplicationComponents");
                }
            } catch (final InterruptedException e) {
                // Restore interrupted status in case someone else wants to handle it
                Thread.currentThread().interrupt();
                return;
            } finally {
                // The trace covers only the waiting time, not the delegate.
                Profiler.endTrace(initializationWaitTrace);
            }

            // Runs outside the try, so exceptions from the delegate are not caught here.
            mDelegate.run();
        }
    }

    /**
     * Turns an InitializationException into a report to the tracker. The countdown runs however
     * the task ends; any other exception still propagates to the executor thread.
     */
    static final class InitializeRunnable implements Runnable {
        private final InitializationTask mInitializationTask;
        private final Optional<CountDownLatch> mOnInitializationComplete;

        public InitializeRunnable(@Nonnull final InitializationTask initializationTask,
                                  @Nonnull final Optional<CountDownLatch> onInitializationComplete) {
            mInitializationTask = initializationTask;
            mOnInitializationComplete = onInitializationComplete;
        }

        @Override public void run() {
            try {
                mInitializationTask.initialize();
            } catch (final InitializationException e) {
                AppInitializationTracker.getInstance().notifyInitializationError(e);
            } finally {
                // Background calls pass Optional.absent(), so they never count down a latch.
                if (mOnInitializationComplete.isPresent()) {
                     mOnInitializationComplete.get().countDown();
                }
            }
        }
    }

    /**
     * Wraps an initialization task by beginning a new (INFO-level) {@link TraceKey}, using the
     * supplied {@code type} and {@code name}.
     *
     * Does not catch any raised exceptions, propagating them for further tracking, if desired.
     */
    private static class ProfiledInitializationTask implements InitializationTask {
        private final InitializationTask mInitializationTask;
        private final String mType;
        private final String mName;

        ProfiledInitializationTask(@Nonnull final InitializationTask initializationTask,
                @Nonnull final String type,
                @Nonnull final String name)
        {
            mInitializationTask = Preconditions.checkNotNull(initializationTask, "initializationTask");
            mType = Preconditions.checkNotNull(type, "type");
            mName = Preconditions.checkNotNull(name, "name");
        }

        @Override
        public void initialize() throws InitializationException {
            final TraceKey key = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:%s", mType, mName);
            try {
                mInitializationTask.initialize();
            } finally {
                // The trace ends even when the task throws, and the exception still propagates.
                Profiler.endTrace(key);
            }
        }
    }

    /**
     * Class initialization makes creation lazy and one-time without explicit locking.
     */
    private static final class SingletonHolder {
        public static final ApplicationComponents INSTANCE = new ApplicationComponents();
    }

    /**
     * Listens for identity changes so that the state on experiment manager can be reset
     * when a new user logs in.
     */
    private static class AppCompsIdentityChangeListener extends IdentityChangeListener {

        @Override
        public void onUserInvalidated(@Nonnull final String userId) {
            resetExperimentManager();
        }

        @Override
        public void onNewUserAcquired(@Nonnull final HouseholdInfo householdInfo) {
            resetExperimentManager();
        }

        @Override
        public void onAvMarketplaceUpdated(@Nonnull final Optional<String> avMarketplace,
                                           @Nonnull final HouseholdInfo householdInfo) {
            resetExperimentManager();
        }

        /**
         * Blocks the notifying thread until the experiment manager has finished initializing, then
         * clears its state.
         */
        private void resetExperimentManager() {
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            ExperimentManager.getInstance().clearAll();
        }
    }

    /**
     * An instance of {@link ServiceTypesProxy.ServiceTypesProxyDelegate} which forwards calls to the framework
     * delegate ({@link Profiler}).
     */
    public static class ServiceTypesFrameworkProxy implements ServiceTypesProxy.ServiceTypesProxyDelegate {

        @Override
        public Object beginTrace(@Nullable final String format) {
            return Profiler.beginTrace(Profiler.TraceLevel.DEBUG, format);
        }

        @Override
        public Object beginTrace(@Nullable final String format, @Nullable final Object param1) {
            return Profiler.beginTrace(Profiler.TraceLevel.DEBUG, format, param1);
        }

        @Override
        public Object beginTrace(@Nullable final String format, @Nullable final Object param1, @Nullable final Object param2) {
            return Profiler.beginTrace(Profiler.TraceLevel.DEBUG, format, param1, param2);
        }

        @Override
        public void endTrace(@Nullable final Object traceKey) {
            // Keys of other types, and null, are ignored.
            if (traceKey instanceof TraceKey) {
                Profiler.endTrace((TraceKey) traceKey);
            }
        }

        @Override
        public void exception(@Nonnull final Throwable t, @Nullable final String format, @Nullable final Object... params) {
            DLog.exceptionf(t, format, params);
        }
    }
}
