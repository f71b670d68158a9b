/*
 * Starts up the media platform and then hands out its services. A caller first supplies
 * collaborators through setInitializationDependencies. The inherited initializer then runs
 * initialize, which resolves renderer schemes, builds the Dagger component and injects this
 * object's fields. It goes on to set up schemes, native libraries, media components, DRM and the
 * playback evaluators, and finally completes mInitializationLatch. Most getters block on that
 * latch before reading the component, so calling them from the initializing thread before
 * completion would wait on itself. One process-wide instance lives in Holder and can be swapped
 * out or reset.
 */
package com.amazon.avod.media;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.avod.app.init.components.ReentrantInitializer;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.experiments.ExperimentManager;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.locale.AndroidLocalization;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.MediaSystemSharedPrefs;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.MediaSystemLoadReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.CachingPlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.media.service.AVODServiceConfig;
import com.amazon.avod.media.service.PlayerResourcesAndParams;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.core.ApplicationComponents;
import com.amazon.avod.playback.renderer.RendererSchemeResolver;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.prs.ClientResourcesAndParams;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.AppStartConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.xray.XRayDeviceClass;
import com.amazon.avod.xray.XRayToken;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import dagger.Component;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * This class is the main entry point used for playback clients to interact with the AVOD media platform.
 */
@MediaApi
@Singleton
public class MediaSystem extends ReentrantInitializer {
    /**
     * Getters wait on this latch. initialize starts it with a 180-second limit, labels each step
     * through updateProgress and completes it after the parameter holders are set. Its name comes
     * from the runtime class, for example "MediaSystem:Initialization".
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(
            String.format("%s:%s", getClass().getSimpleName(), "Initialization"));
    /**
     * Memoized, so CachingPlaybackSupportEvaluator.getInstance runs at most once per MediaSystem.
     * initialize, requiresMediaSystemInitialization, getPlaybackSupportEvaluator and the parameter
     * holders therefore all share one evaluator object.
     */
    private final Supplier<CachingPlaybackSupportEvaluator> mPlaybackSupportEvaluator =
            Suppliers.memoize(new Supplier<CachingPlaybackSupportEvaluator>(){
                @Override
                public CachingPlaybackSupportEvaluator get() {
                    return CachingPlaybackSupportEvaluator.getInstance();
                }
            });

    /**
     * This field and the six after it are null until setInitializationDependencies assigns them;
     * initialize relies on mContext being set and checks it first.
     */
    private String mPlayerName;
    private String mPlayerSdkVersion;
    private RendererSchemeOverrides mRendererSchemeOverrides;
    private Context mContext;
    private MediaSystemComponent mMediaSystemComponent;
    private DeviceIdentity mDeviceIdentity;
    private AndroidIdentity mIdentity;
    @Inject
    Provider<Set<MediaComponent>> mComponentProvider;
    @Inject
    Provider<BaseDrmSystem> mBaseDrmSystem;
    @Inject
    AloysiusInitializer mAloysiusInitializer;
    @Inject
    protected PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    @Inject
    MediaProfiler mProfiler;
    @Inject
    FileSystem mFileSystem;
    @Inject
    PlaybackNativeLibrariesLoader mLibrariesLoader;
    @Inject
    Set<LoadableNativeLibrary> mLibraries;
    @Inject
    RendererSchemeController mRendererSchemeController;
    @Inject
    EventReporterFactory mEventReporterFactory;

    /**
     * Both fields are filled by RendererSchemeResolver during initialize. The list's first element
     * is registered as the DRM reset observer, and the load report skips reporting while the list
     * is still null.
     */
    private ImmutableList<RendererScheme> mRendererSchemeOrderedList;
    private String mResolutionChain;
    private Supplier<DrmPersistence> mDrmPersistence;
    private String mClientQoSNoteAttributes;
    private AdvertisingIdCollector mAdvertisingIdCollector;
    private MediaSystemSharedContext mSharedContext;

    /**
     * Touching Holder here triggers its lazy creation of the instance; the volatile field makes a
     * later setInstance or resetInstance visible to other threads.
     */
    @Nonnull
    public static MediaSystem getInstance() {
        return Holder.sInstance;
    }

    /**
     * Installs a fresh, uninitialized instance; callers still holding the old one keep using it.
     */
    public static void resetInstance() {
        Holder.sInstance = new MediaSystem();
    }

    public static void setInstance(@Nonnull final MediaSystem mediaSystem) {
        Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        Holder.sInstance = mediaSystem;
    }

    /**
     * Does nothing; every field is set later by setInitializationDependencies, injection or
     * initialize.
     */
    MediaSystem() {

    }

    public void preInitialize() {
        ApplicationComponents.getInstance().initializeProfilerAndMonitors();
    }

    public void setInitializationDependencies(@Nonnull final Context context,
            @Nonnull final Supplier<DrmPersistence> drmPersistence,
            @Nullable final String clientQoSNoteAttributes,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final DeviceIdentity deviceIdentity,
            @Nonnull final AndroidIdentity identity) {
        // Convenience overload with no localization or override, player name "Android Player", no
        // SDK version and NoRendererSchemeOverrides.
        setInitializationDependencies(context, drmPersistence, clientQoSNoteAttributes, advertisingIdCollector,
                deviceIdentity, identity, null, null, "Android Player", null, RendererSchemeOverrides.NoRendererSchemeOverrides);
    }

    public void setInitializationDependencies(@Nonnull final Context context,
                                              @Nonnull final Supplier<DrmPersistence> drmPersistence,
                                              @Nullable final String clientQoSNoteAttributes,
                                              @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                              @Nonnull final DeviceIdentity deviceIdentity,
                                              @Nonnull final AndroidIdentity identity,
                                              @Nullable final AndroidLocalization localization,
                                              @Nullable final String localizationOverride,
                                              @Nonnull final String playerName,
                                              @Nullable final String playerSdkVersion,
                                              @Nonnull final RendererSchemeOverrides rendererSchemeOverrides) {
        // All required arguments are checked before any field is touched, so a rejected call
        // leaves earlier state unchanged. clientQoSNoteAttributes, localization,
        // localizationOverride and playerSdkVersion may be null.
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(drmPersistence, "drmPersistence");
        Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        Preconditions.checkNotNull(identity, "AndroidIdentity");
        Preconditions.checkNotNull(playerName, "playerName");
        Preconditions.checkNotNull(rendererSchemeOverrides, "rendererSchemeOverrides");

        // The dependency latch is started with a 30-second limit and completed only after every
        // field and the shared dependencies are set.
        mDependenciesLatch.start(30, TimeUnit.SECONDS);
        // Only the application context is kept, so a shorter-lived context such as an Activity is
        // not retained for the life of the singleton.
        mContext = context.getApplicationContext();
        mDrmPersistence = drmPersistence;
        mClientQoSNoteAttributes = clientQoSNoteAttributes;
        mAdvertisingIdCollector = advertisingIdCollector;
        mDeviceIdentity = deviceIdentity;
        mIdentity = identity;
        mPlayerName = playerName;
        mPlayerSdkVersion = playerSdkVersion;
        mRendererSchemeOverrides = rendererSchemeOverrides;

        // Set up the static MediaSystemSharedDependencies.
        MediaSystemSharedDependencies.getInstance().initialize(mIdentity, mDeviceIdentity, localization,
                localizationOverride, playerName);

        mDependenciesLatch.complete();
    }

    @Override
    protected void initialize() {
        // Fail fast in the case that the app didn't properly set the dependencies
        Preconditions.checkNotNull(mContext);

        // On first start, block until these dependencies are initialized.
        if (AppStartConfig.getInstance().isFirstStart()) {
            final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "MediaSystem:FirstStartWaitForDependencies");

            // Experiment initialization is started before the identity waits, so it proceeds
            // alongside them; the four waits then block in turn until each is ready.
            ExperimentManager.getInstance().startInitializationAsync();
            mIdentity.waitOnInitializationUninterruptibly();
            mDeviceIdentity.waitOnInitialized();
            ExperimentManager.getInstance().waitOnInitializationUninterruptibly();
            EventManager.getInstance().waitOnInitializationUninterruptibly();

            Profiler.endTrace(traceKey);
        }

        mInitializationLatch.start(180, TimeUnit.SECONDS);
        final MediaSystemSharedPrefs sharedPrefs = MediaSystemSharedPrefs.getInstance();
        sharedPrefs.initialize(mContext);

        mInitializationLatch.updateProgress("ResolveRendererScheme");
        RendererSchemeResolver rendererSchemeResolver = new RendererSchemeResolver();
        // The chain is read after resolveSchemes, so it describes this resolution; both results
        // are kept for the load metric.
        mRendererSchemeOrderedList = rendererSchemeResolver.resolveSchemes(
                mContext, mDeviceIdentity, mRendererSchemeOverrides);
        mResolutionChain = rendererSchemeResolver.getResolutionChain();

        mInitializationLatch.updateProgress("CreateComponent");
        // The advertising ID collector goes into the streaming module, which is how the
        // component's graph obtains it.
        mMediaSystemComponent = new MediaSystemComponentFactory().newMediaSystemComponent(mAdvertisingIdCollector);

        mInitializationLatch.updateProgress("InjectMembers");
        mSharedContext = mMediaSystemComponent.getMediaSystemSharedContext();
        mSharedContext.initialize(mContext, mDeviceIdentity);

        // This fills the @Inject fields, including mRendererSchemeController, mProfiler,
        // mFileSystem, mLibrariesLoader and mComponentProvider used just below.
        mMediaSystemComponent.injectMediaSystem(this);

        mRendererSchemeController.initialize(mRendererSchemeOrderedList, sharedPrefs);

        mInitializationLatch.updateProgress("InitializeRendererSchemes");
        // Each scheme is initialized in resolved order, with the shared context, profiler, file
        // system, library loader and overrides.
        for (RendererScheme rendererScheme : mRendererSchemeOrderedList) {
            rendererScheme.initialize(mSharedContext, mProfiler, mFileSystem, mLibrariesLoader, mRendererSchemeOverrides);
        }

        mInitializationLatch.updateProgress("LoadLibrariesAsync");
        // Collected into a set so that a library that is a dependency of multiple schemes is loaded only once.
        Set<LoadableNativeLibrary> nativeLibraries = new HashSet<LoadableNativeLibrary>();
        for (RendererScheme rendererScheme : mRendererSchemeOrderedList) {
            nativeLibraries.addAll(rendererScheme.getNativeLibraries());
        }
        // Sets.union returns a view in which a library present in both the injected set and the
        // scheme set counts once. Loading is asynchronous, so initialize does not wait for the
        // libraries.
        mLibrariesLoader.loadLibrariesAsync(Sets.union(mLibraries, nativeLibraries));

        mInitializationLatch.updateProgress("InitializeComponents_GetComponents");
        // The provider is evaluated only here, after injection and scheme setup; components are
        // then initialized one by one in the set's iteration order.
        final Set<MediaComponent> components = mComponentProvider.get();

        // Initialize all the components.
        mInitializationLatch.updateProgress("InitializeComponents_MainLoop");
        for (final MediaComponent component : components) {
            DLog.logf("Initializing media component %s", component.getClass().getSimpleName());
            component.initialize();
        }
        // Aloysius is initialized only after every media component has been initialized.
        mAloysiusInitializer.initialize();

        // Fetch the GPAID asynchronously so that it does not block MediaSystem initialization.
        mInitializationLatch.updateProgress("InitializeComponents_advertisingIdCollector");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on AsyncTask's shared executor with the timeout taken from AdsConfig; its
                // return value is discarded here.
                mAdvertisingIdCollector.get(AdsConfig.getInstance().getGPAIDFetchTimeOut().getTotalMilliseconds(), false);
            }
        });

        mInitializationLatch.updateProgress("InitializeComponents_DRM");
        BaseDrmSystem drmSystem = mBaseDrmSystem.get();
        // The first, highest-ranked scheme observes DRM resets. The list must be non-empty here,
        // and the observer is registered before the DRM system initializes.
        drmSystem.addResetObserver(mRendererSchemeOrderedList.get(0));
        // The persistence supplier is resolved only now, so creating the persistence object is
        // deferred until DRM initialization.
        drmSystem.initialize(mDrmPersistence.get());

        mInitializationLatch.updateProgress("InitializeComponents_PlaybackSupportEvaluator");
        // The caching evaluator is wired to the configurable evaluator from the component. It must
        // precede the holders below, which receive the same memoized instance.
        mPlaybackSupportEvaluator.get().initialize(mMediaSystemComponent.getConfigurablePlaybackSupportEvaluator());

        mInitializationLatch.updateProgress("InitializeComponents_PlayerResourcesAndParams");
        PlayerResourcesAndParams.PlayerResourcesExternalParamHolder.initialize(mPlaybackSupportEvaluator.get(), mAdvertisingIdCollector, mRendererSchemeController);
        // The title resources (PlaybackItemCache) wait on these; the token is the Android mobile X-Ray one.
        ClientResourcesAndParams.ClientResourcesExternalParamHolder.initialize(mPlaybackSupportEvaluator.get(), XRayDeviceClass.NORMAL,
                XRayToken.XRAY_ANDROID_MOBILE_2020_V1, AVODServiceConfig.getInstance().isVideoFrameRateOverrideEnabled());

        mInitializationLatch.complete();

        // Queued after the latch completes, so reporting runs on its own thread and does not hold
        // back callers.
        handleInitializationResult(mContext, mClientQoSNoteAttributes);
    }

    /**
     * Runs the load report on a single-use executor. Missing injection, such as a null
     * mEventReporterFactory, or a null scheme list is logged instead of throwing.
     */
    private void handleInitializationResult(@Nonnull final Context appContext,
                                            @Nullable final String clientQoSNoteAttributes) {
        final ExecutorService executorService = ExecutorBuilder.newBuilderFor(this, "handleInitializationResult")
                                                               .withProfilerTraceLevel(com.amazon.avod.perf.Profiler.TraceLevel.DEBUG)
                                                               .build();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                if (mEventReporterFactory == null) {
                    DLog.errorf("Failed to load the event reporter");
                    return;
                }

                // Each run gets a distinct ID, for example "MediaSystemInitialization_" followed
                // by a random UUID string.
                final String loadReporterId = String.format("MediaSystemInitialization_%s", UUID.randomUUID().toString());
                final MediaSystemLoadReporter loadReporter = new LoadReporterFactory().newLoadReporter(appContext, mEventReporterFactory, loadReporterId);

                if (mRendererSchemeOrderedList != null) {
                    loadReporter.reportLoadMetric(
                            mRendererSchemeOrderedList,
                            mResolutionChain,
                            clientQoSNoteAttributes);
                } else {
                    DLog.errorf("Failed to load the playback evaluator");
                }
            }

            private void waitForReport() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            private void rethrowException(final Exception exception) {
                if (exception != null) {
                    throw new IllegalStateException(exception);
                }
            }

        });
        // shutdown accepts no further tasks but still lets the already submitted report run to
        // completion.
        executorService.shutdown();
    }

    public void waitOnInitializationUninterruptibly() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
    }

    /**
     * Delegates to the evaluator, and the answer decides whether getPlaybackSupportEvaluator has
     * to wait for initialization.
     */
    public boolean requiresMediaSystemInitialization() {
        return mPlaybackSupportEvaluator.get().requiresMediaSystemInitialization();
    }

    @Nonnull
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        // When the evaluator reports that it needs no media system initialization, it is returned
        // at once, even if initialize has not finished.
        if (requiresMediaSystemInitialization()) {
            waitOnInitializationUninterruptibly();
        }
        return mPlaybackSupportEvaluator.get();
    }

    @Nonnull
    public DownloadService getDownloadService() {
        // Not gated on the latch; the download service singleton can be obtained before or during
        // initialization.
        return PrioritizingDownloadService.getInstance();
    }

    /**
     * Like the other latched getters, this blocks until initialize completes, because
     * mMediaSystemComponent is null until the component is created.
     */
    @Nonnull
    public VideoPresentationFactory getVideoPresentationFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getVideoPresentationFactory();
    }

    @Nonnull
    public MediaSystemSharedContext getMediaSystemSharedContext() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getMediaSystemSharedContext();
    }

    @Nonnull
    public DownloadExecutorFactory getDownloadExecutorFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getDownloadExecutorFactory();
    }

    @Nonnull
    public VideoCacheManager getVideoCacheManager() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getVideoCacheManager();
    }

    @Nonnull
    public ClientCacheConfig getClientCacheConfig() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getClientCacheConfig();
    }

    @Nonnull
    public ClientStreamPreferences getClientStreamPreferences() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getClientStreamPreferences();
    }

    @Nonnull
    public DownloadLicenseManager getDownloadLicenseManager() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getDownloadLicenseManager();
    }

    @Nonnull
    public PlayReadyLicensingService getPlayReadyLicensingService() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getPlayReadyLicensingService();
    }

    @Nonnull
    public EventReporterFactory getEventReporterFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getEventReporterFactory();
    }

    @Nonnull
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mMediaSystemComponent.getPlaybackMediaEventReportersFactory();
    }

    @Nonnull
    public AloysiusInitializer getAloysiusInitializer() {
        mInitializationLatch.waitOnInitializationUninterruptibly();
        // Returns the injected field rather than a component getter; the latch guarantees
        // injection has happened.
        return mAloysiusInitializer;
    }

    @Nonnull
    public DeviceIdentity getDeviceIdentity() {
        // Not gated on the latch; these four getters return null if setInitializationDependencies
        // has not run, despite @Nonnull on three of them.
        return mDeviceIdentity;
    }

    @Nonnull
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    @Nonnull
    public String getPlayerName() {
        return mPlayerName;
    }

    @Nullable
    public String getPlayerSdkVersion() {
        return mPlayerSdkVersion;
    }

    @Nonnull
    public RendererSchemeController getRendererSchemeController() {
        // The controller comes from injection and is initialized with the resolved schemes before
        // the latch completes.
        mInitializationLatch.waitOnInitializationUninterruptibly();
        return mRendererSchemeController;
    }

    @Singleton
    @Component(modules = { AdaptiveStreamingModule_Dagger.class })
    interface MediaSystemComponent {
        VideoPresentationFactory getVideoPresentationFactory();

        MediaSystemSharedContext getMediaSystemSharedContext();

        ConfigurablePlaybackSupportEvaluator getConfigurablePlaybackSupportEvaluator();

        DownloadExecutorFactory getDownloadExecutorFactory();

        VideoCacheManager getVideoCacheManager();

        ClientCacheConfig getClientCacheConfig();

        ClientStreamPreferences getClientStreamPreferences();

        DownloadLicenseManager getDownloadLicenseManager();

        PlayReadyLicensingService getPlayReadyLicensingService();

        EventReporterFactory getEventReporterFactory();

        PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory();

        MediaSystem injectMediaSystem(MediaSystem mediaSystem);
    }

    static class MediaSystemComponentFactory {
        /**
         * Wraps the generated builder, supplying the streaming module built around the given
         * advertising ID collector; each call yields a new component graph.
         */
        MediaSystemComponent newMediaSystemComponent(@Nonnull final AdvertisingIdCollector idCollector) {
            return DaggerMediaSystem_MediaSystemComponent.builder()
               .adaptiveStreamingModule_Dagger(new AdaptiveStreamingModule_Dagger(idCollector))
               .build();
        }
    }

    static class LoadReporterFactory {
        /**
         * Creates a new reporter on every call, tied to the application context, the event
         * reporter factory and the given metric ID.
         */
        public MediaSystemLoadReporter newLoadReporter(final Context appContext,
                                               final EventReporterFactory eventReporterFactory,
                                               final String loadMetricId)
        {
            return new MediaSystemLoadReporter(appContext, eventReporterFactory, loadMetricId);
        }
    }

    /**
     * Holder is initialized on first access, so the default instance is created only when
     * getInstance, setInstance or resetInstance first touches it.
     */
    private static class Holder {
        private static volatile MediaSystem sInstance = new MediaSystem();
    }
}
