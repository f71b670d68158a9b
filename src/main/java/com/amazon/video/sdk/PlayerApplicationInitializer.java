/*
 * Starts the SDK's shared singletons in a fixed order and blocks the calling thread until the core
 * components and the media system have finished initializing. `init` checks the config and then
 * wires up the event, version, visibility, clickstream, sign-in and storage singletons. It queues
 * blocking and background calls on `ApplicationComponents` for the download manager and the sync
 * framework, gives the media system its dependencies and starts it asynchronously. It then posts
 * the full `ApplicationComponents` startup to the main looper. Since `init` then waits for that
 * startup, running it on the main looper's own thread would hold up the posted runnable it is
 * waiting on.
 */
package com.amazon.video.sdk;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import amazon.android.di.AppInitializationTracker;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.acos.internal.PlatformStorage;
import com.amazon.avod.app.InstallationSource;
import com.amazon.avod.app.VersionProperties;
import com.amazon.avod.clickstream.Clickstream;
import com.amazon.avod.clickstream.ClickstreamApplicationMonitor;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.identity.AVODMAPInit;
import com.amazon.avod.identity.AVODMAPPreinitialization;
import com.amazon.avod.locale.PlaybackLocalization;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.RendererSchemeOverrides;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.core.ApplicationComponents;
import com.amazon.avod.playback.core.PlaybackIdentity;
import com.amazon.avod.perf.internal.QASettings;
import com.amazon.avod.util.DLog;
import com.amazon.avod.qahooks.QaSettings;
import com.amazon.avod.qahooks.QaSettings.AppMode;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.readynow.NoOpReadyNowCommunicator;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.sync.AppDownloadSyncActionFactory;
import com.amazon.avod.userdownload.sync.DownloadSyncComponent;
import com.amazon.avod.userdownload.sync.DownloadSyncManager;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.Throwables2;
import com.amazon.video.sdk.avod.core.AndroidTokenCache;
import com.amazon.video.sdk.avod.core.SDKHttpInterceptor;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
  * Contains initializing logic used to initialize the SDK.
  */
class PlayerApplicationInitializer {
    /**
     * App modes in which QA overrides are turned on; in any other mode `initializeOverrides`
     * receives false.
     */
    private static final Set<AppMode> QA_SETTINGS_ENABLED_IN_APP_MODE = ImmutableSet.of(AppMode.DEBUG, AppMode.QA);

    /**
     * Version code used when the package info cannot be read.
     */
    private static final int DEFAULT_VERSION_CODE = 1;

    /**
     * Maps `densityDpi` values to bucket names. A density not listed here, such as 420, makes
     * `getScreenDensityBucket` return "DEFAULT".
     */
    private static Map<Integer, String> DENSITIES = ImmutableMap.<Integer, String>builder()
                        .put(DisplayMetrics.DENSITY_LOW, "LDPI")
                        .put(DisplayMetrics.DENSITY_MEDIUM, "MDPI")
                        .put(DisplayMetrics.DENSITY_TV, "TV")
                        .put(DisplayMetrics.DENSITY_HIGH, "HDPI")
                        .put(DisplayMetrics.DENSITY_XHIGH, "XHDPI")
                        .put(DisplayMetrics.DENSITY_400, "400")
                        .put(DisplayMetrics.DENSITY_XXHIGH, "XXHDPI")
                        .put(DisplayMetrics.DENSITY_560, "560")
                        .put(DisplayMetrics.DENSITY_XXXHIGH, "XXXHDPI")
                        .build();

    static {
        // Runs once when the class loads, before any `init` call, and turns off `Throwables2`
        // logging for the whole process.
        Throwables2.setSuppressLogging(true);
    }

    /**
     * Throws `NullPointerException` naming the missing field if context, authContext, deviceId,
     * deviceTypeId, route or sdkVersion is null. Throws `IllegalArgumentException` if the
     * application context is not an `Application`. Returns only after full initialization and
     * media initialization have completed.
     */
    static void init(@Nonnull PlayerSdkConfig sdkConfig, @Nonnull String sdkVersion) {
        final Context context = checkNotNull(sdkConfig.getContext(), "context");
        final AuthContext authContext = checkNotNull(sdkConfig.getAuthContext(), "authContext");
        final String uniqueDeviceId  = checkNotNull(sdkConfig.getDeviceId(), "deviceId");
        final String targetDeviceTypeId = checkNotNull(sdkConfig.getDeviceTypeId(), "deviceTypeId");
        final String route = checkNotNull(sdkConfig.getRoute(), "route");
        checkNotNull(sdkVersion, "sdkVersion");
        // Guards the cast on the next statement.
        checkArgument(context.getApplicationContext() instanceof Application);

        final Application application = (Application) context.getApplicationContext();
        final ApplicationComponents applicationComponents = ApplicationComponents.getInstance();

        final EventManager eventManager = EventManager.getInstance();
        final MediaSystem mediaSystem = MediaSystem.getInstance();

        final QaSettings qaSettings = QaSettings.getInstance();
        // For example, an app mode of QA gives true, and any mode outside DEBUG and QA gives
        // false.
        final boolean enableQaOverridesForSdkPlayer = QA_SETTINGS_ENABLED_IN_APP_MODE.contains(qaSettings.getAppMode());
        QASettings.getInstance().initializeOverrides(enableQaOverridesForSdkPlayer);

        eventManager.setInitializationDependencies(context);
        // Dependencies are set on the line above before the call is registered, because
        // `initialize` runs later inside `ApplicationComponents`' blocking initialization.
        applicationComponents.addBlockingInitializationCall(eventManager::initialize, "EventManager");

        final String packageName = context.getPackageName();
        PackageInfo packageInfo;
        try {
            // Flags of 0 ask for no extra package details; only `versionCode` is read.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            DLog.warnf("Couldn't read package version, falling back to default version code %d", DEFAULT_VERSION_CODE);
            packageInfo = null;
        }
        // If the package was not found, the version code is 1.
        final int menuVersionCode = packageInfo == null ? DEFAULT_VERSION_CODE : packageInfo.versionCode;
        DLog.logf("Tenant version: %s", menuVersionCode);
        final VersionProperties versionProperties = VersionProperties.getInstance();
        versionProperties.initialize(InstallationSource.SDK, menuVersionCode);

        ApplicationVisibilityTracker.getInstance().initializeOnAppCreate(application);

        Clickstream.getInstance().initialize(application);
        // Flushes the queued events whenever the app leaves the foreground.
        ClickstreamApplicationMonitor.getInstance().initialize();

        // The sign-in library, which DeviceProperties and the full identity read: it has no
        // pre-initialization step on this host.
        AVODMAPPreinitialization.getInstance().setInitializationDependencies(() -> { });
        AVODMAPInit.getInstance().setInitializationDependencies(application);

        // Storage initialization
        final PlatformStorage nonSharedStorage = PlatformStorageFactory.createNonSharedStorage(application);
        final NoOpSDCardStorageUtils sdCardStorageUtils = new NoOpSDCardStorageUtils();
        StorageHelper.getInstance().initialize(application, nonSharedStorage, sdCardStorageUtils);

        // This call blocks on the media system, which is only started further down by
        // `startInitializationAsync`. It then passes the media system's download executor, license
        // manager and event reporter factory to the download manager, with an empty
        // standard-quality preference.
        applicationComponents.addBackgroundInitializationCall(() -> {
            mediaSystem.waitOnInitializationUninterruptibly();

            final DownloadExecutorFactory downloadExecutorFactory = mediaSystem.getDownloadExecutorFactory();
            final DownloadLicenseManager downloadLicenseManager = mediaSystem.getDownloadLicenseManager();
            final EventReporterFactory eventReporterFactory = mediaSystem.getEventReporterFactory();

            final ImmutableList standardQualityPreference = ImmutableList.of();

            UserDownloadManager.getInstance().initializeWithMediaComponents(eventReporterFactory,
                    downloadLicenseManager, downloadExecutorFactory, standardQualityPreference);
        }, "Background");

        // Registered after the background call: the real download manager, which the media
        // components, download sync and the ready-now facilitator serve. The ready-now facilitator
        // (and with it the app uid manager the download requests read) first.
        applicationComponents.addBlockingInitializationCall(() -> {
            // The ready-now facilitator gets a no-op communicator and the shared visibility
            // tracker.
            Downloads.getInstance().getReadyNowFacilitator().initialize(application, new NoOpReadyNowCommunicator(),
                    ApplicationVisibilityTracker.getInstance(), false);
            UserDownloadManager.getInstance().initialize(application, true);
        }, "AfterInitialized");
        // The sync framework in the background: the scheduler (its sync account is the identity's user),
        // download sync registered with it, then the periodic schedule and the startup sync.
        applicationComponents.addBackgroundInitializationCall(() -> {
            // Waits for the playback identity before the scheduler starts. The download sync
            // manager is initialized before it is registered, registration comes before the
            // periodic schedule is configured, and the startup sync is launched last with the
            // expedited and manual flags.
            PlaybackIdentity.getInstance().waitOnInitializationUninterruptibly();
            final SyncScheduler syncScheduler = SyncScheduler.getInstance();
            syncScheduler.initialize(application);
            final DownloadSyncManager downloadSyncManager = Downloads.getInstance().getSyncManager();
            downloadSyncManager.initialize(application, new AppDownloadSyncActionFactory());
            syncScheduler.registerSyncComponent(new DownloadSyncComponent(downloadSyncManager));
            syncScheduler.configurePeriodicSyncSchedule();
            RequestSyncServiceLauncher.newLauncher(application).withExpeditedFlag().withManualFlag()
                    .withTrigger(SyncTrigger.STARTUP).launch();
        }, "Sync");

        // Builds the renderer overrides from the config's DRM flags. The second value is true when
        // either the no-DRM override flag or the MediaCodec Widevine flag is set.
        final RendererSchemeOverrides.RendererSchemeOverridesData rendererSchemeOverrides =
                new RendererSchemeOverrides.RendererSchemeOverridesData(
                        RendererDrmFlag.INSTANCE.mediaCodecSoftwarePlayReady(sdkConfig.getRendererDrmFlags()),
                        RendererDrmFlag.INSTANCE.mediaCodecNoDrmOverride(sdkConfig.getRendererDrmFlags())
                            || RendererDrmFlag.INSTANCE.mediaCodecWidevine(sdkConfig.getRendererDrmFlags()),
                        RendererDrmFlag.INSTANCE.widevine(sdkConfig.getRendererDrmFlags()));

        // Memoizing defers `UserDownloadManager.getInstance()` until the media system first asks
        // for it, and then reuses that result.
        final Supplier<DrmPersistence> userDownloadManagerSupplier = Suppliers.memoize(() -> UserDownloadManager.getInstance());

        // Tenant specific advertising id to include as part of media initializer and media library.
        final TenantAdvertisingIdCollector tenantAdvertisingIdCollector = new TenantAdvertisingIdCollector(sdkConfig.getAdConfig());

        // Passes the route and sdkVersion together with the fixed name "Android Player SDK", plus
        // the identity, localization and renderer overrides built above.
        mediaSystem.setInitializationDependencies(application, userDownloadManagerSupplier, null,
                tenantAdvertisingIdCollector, AndroidDeviceIdentity.getInstance(), PlaybackIdentity.getInstance(),
                PlaybackLocalization.getInstance(), route, "Android Player SDK", sdkVersion, rendererSchemeOverrides);
        // Starts asynchronously. Both the "Background" call and the wait further down depend on
        // this start.
        mediaSystem.startInitializationAsync();

        // Full initialization of ApplicationComponents runs on the main thread.
        final Handler handler = new Handler(context.getMainLooper());
        // On the main thread, pre-initializes with an empty supplier list, then builds the init
        // params. These include the "default" value, the density bucket, the no-op token cache,
        // the device and device-type ids, the route and an HTTP interceptor built from
        // authContext.
        handler.post(() -> {
            applicationComponents.preInitializeWithValidContext(application, () -> ImmutableList.of());
            final AndroidTokenCache tokenCache = new AndroidTokenCache();
            final SDKHttpInterceptor sdkHttpInterceptor = new SDKHttpInterceptor(authContext);

            final ApplicationComponents.InitParams initParams = new ApplicationComponents.InitParams(application, "default",
                    getScreenDensityBucket(application), false,
                    tokenCache, uniqueDeviceId, targetDeviceTypeId, route, sdkHttpInterceptor);
            applicationComponents.startFullInitializationAsync(initParams);
        });

        // Block until the dependencies have finished initializing
        applicationComponents.waitForFullInitialization();
        // Both waits must finish before the application initialization latch is released.
        mediaSystem.waitOnInitializationUninterruptibly();

        // Done initializing application
        AppInitializationTracker.getInstance().releaseApplicationInitializationLatch();

        // When QoS events are to be dropped, a separate thread waits for the event manager and
        // then clears its queued events, so `init` returns without waiting for that cleanup.
        if (QoSConfig.INSTANCE.shouldDropQoSEventsForSdkPlayer()) {
            final ExecutorService cleanUpEventService = Executors.newSingleThreadExecutor();
            cleanUpEventService.execute(() -> {
                eventManager.waitOnInitializationUninterruptibly();
                DLog.logf("Dropping any enqueued QoS events...");
                eventManager.cleanUpEvents();
            });
        }
    }

    /**
     * Reads the current `densityDpi` and looks it up in the density map. For example, 320
     * (`DENSITY_XHIGH`) gives "XHDPI" and 420 gives "DEFAULT".
     */
    private static String getScreenDensityBucket(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int density = metrics.densityDpi;
        return DENSITIES.containsKey(density) ? DENSITIES.get(density) : "DEFAULT";
    }

    /**
     * Supplies advertising info taken once from the tenant's `AdConfig`, rather than querying the
     * device.
     */
    private static class TenantAdvertisingIdCollector implements AdvertisingIdCollector {
        private final AdvertisingIdCollector.AdvertisingInfo mAdvertisingInfo;

        TenantAdvertisingIdCollector(@Nonnull final AdConfig adConfig) {
            mAdvertisingInfo = new AdvertisingInfo(adConfig.getAdvertisingId(), adConfig.getOptOut());
        }

        @Nonnull
        @Override
        public AdvertisingInfo get(final long timeOut, final boolean forceRefresh) {
            // Ignores timeOut and forceRefresh and returns the same object built in the
            // constructor on every call.
            return mAdvertisingInfo;
        }
    }
}
