/*
 * Wires the media playback system's object graph with the Dagger library. A Builder collects
 * thirteen module objects and supplies a default for each one except the adaptive-streaming
 * module, which the caller must set. The private constructor then builds one provider per binding
 * in two passes, initialize followed by initialize2. Providers wrapped in DoubleCheck keep one
 * shared instance for the component's lifetime; the others, and the private get helpers, cache
 * nothing and go back to a module or constructor on every call. The interface getters hand out
 * these objects, and injectMediaSystem fills a MediaSystem's fields, some with instances and some
 * with providers it can query later.
 */
package com.amazon.avod.media;

import android.content.Context;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.CompositeContentSessionFactory_Factory;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.DashMiyagiContentSessionFactory;
import com.amazon.avod.content.DashMiyagiContentSessionFactory_Factory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory;
import com.amazon.avod.content.SmoothStreamingDashHeuristicsContentSesionFactory_Factory;
import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.guice.ContentModule_Dagger;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideManifestComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryAllocatorFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideNetworkHistoryManagerFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvidesMediaComponentFactory;
import com.amazon.avod.content.guice.ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore_Factory;
import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.db.DBOpenHelperSupplier;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmLicenseCleaner;
import com.amazon.avod.drm.DrmLicenseCleaner_Factory;
import com.amazon.avod.drm.DrmModule_Dagger;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideBaseDrmSystemFactory;
import com.amazon.avod.drm.DrmModule_Dagger_ProvideLicenseCleanerFactory;
import com.amazon.avod.drm.playready.DrmSystemImpl;
import com.amazon.avod.drm.playready.DrmSystemImpl_Factory;
import com.amazon.avod.drm.playready.PlayReadyLicensingService;
import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdPlanFactory_Factory;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.AdUriProxy_Factory;
import com.amazon.avod.media.aloysius.AloysiusInitializer;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger;
import com.amazon.avod.media.contentcache.ContentCachingModule_Dagger_ProvideCacheManagerFactory;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;
import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager_Factory;
import com.amazon.avod.media.download.DownloadModule_Dagger;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory;
import com.amazon.avod.media.download.DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaEventQueueFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportClientFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDAOFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory;
import com.amazon.avod.media.events.dagger.MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import com.amazon.avod.media.events.dao.MediaReportDAO;
import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedContext_Factory;
import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader_Factory;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager;
import com.amazon.avod.media.framework.network.MultiNetworkHistoryManager_Factory;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.AndroidPlatform_Factory;
import com.amazon.avod.media.framework.platform.ExternalDevices;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.AndroidLockFactory_Factory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.framework.volume.VolumeManager_Factory;
import com.amazon.avod.media.guice.MediaModule_Dagger;
import com.amazon.avod.media.guice.MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideAppContextFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideContentUrlFetcherFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideDownloadServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideExecutorServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideExternalDevicesFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideFileSystemFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideMediaProfilerFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideVideoPresentationFactoryFactory;
import com.amazon.avod.media.guice.MediaModule_Dagger_ProvideWidevineLicensingServiceFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer_Factory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer;
import com.amazon.avod.media.playback.image.ImageVideoPlayerDiagnosticsController;
import com.amazon.avod.media.playback.image.ImageVideoPlayerDiagnosticsController_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPlayer_Factory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory_Factory;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters_Factory_Factory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory;
import com.amazon.avod.media.playback.reporting.aloysius.dagger.AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory;
import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.playback.support.RendererSchemeController_Factory;
import com.amazon.avod.media.service.AVODContentUrlFetcher;
import com.amazon.avod.media.service.AVODContentUrlFetcher_Factory;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService;
import com.amazon.avod.media.service.PlayReadyAvodLicensingService_Factory;
import com.amazon.avod.media.service.WidevineAvodLicensingService;
import com.amazon.avod.media.service.WidevineAvodLicensingService_Factory;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer_Factory;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.BatteryInfoProvider_Factory;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory_Factory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory;
import com.amazon.avod.playback.session.AmazonVideoPlayerFactory_Factory;
import com.amazon.avod.playback.session.PlaybackSessionFactory;
import com.amazon.avod.playback.session.PlaybackSessionFactory_Factory;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow_Factory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger;
import com.amazon.avod.playback.smoothstream.SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;
import com.amazon.avod.playback.sye.SyeVideoPresentationFactory_Factory;
import com.amazon.avod.playerheuristics.PlayerHeuristicsModule_Dagger;
import com.amazon.avod.playerheuristics.PlayerHeuristicsModule_Dagger_ProvidePlayerHeuristicsNativeLibraryFactory;
import com.amazon.avod.qos.QoSModule_Dagger;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventModelMediaComponentFactory;
import com.amazon.avod.qos.QoSModule_Dagger_ProvideEventReporterFactoryFactory;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter_Factory;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent_Factory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory_Factory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory_Factory;
import com.amazon.avod.smoothstream.DashContentSessionFactory;
import com.amazon.avod.smoothstream.DashContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory;
import com.amazon.avod.smoothstream.DashDownloadContentSessionFactory_Factory;
import com.amazon.avod.smoothstream.DashModule_Dagger;
import com.amazon.avod.smoothstream.DashModule_Dagger_ProvideDashNativeLibraryFactory;
import com.google.common.collect.ImmutableSet;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * Instances come only from Builder.build(), because the constructor is private. Every field below
 * is assigned during construction, and no method that runs after the constructor reassigns any of
 * them. This means the provider graph is fixed once build() returns, and what varies between calls
 * is only whether a given provider caches its result.
 */
public final class DaggerMediaSystem_MediaSystemComponent implements MediaSystem.MediaSystemComponent {
    /**
     * Module objects copied from the Builder so the get helpers and interface getters can call
     * module provide methods after construction. Each of these fields is assigned partway through
     * initialize or initialize2, so a helper that reads one must not run before that assignment.
     * The media event, DRM, download, ad-enabled video and content caching modules are read from
     * the Builder only while the constructor runs and are not kept.
     */
    private AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger;
    private MediaModule_Dagger mediaModule_Dagger;
    /**
     * Not wrapped in DoubleCheck, so each get() asks the media module for the Context again,
     * taking it from the shared-context singleton. Most platform, reporter and storage bindings
     * take this provider rather than a Context value.
     */
    private Provider<Context> provideAppContextProvider;
    private Provider<DBOpenHelperSupplier> provideDBOpenHelperSupplierProvider;
    private Provider<MediaEventDAO> provideMediaEventDAOProvider;
    private Provider<MediaEventQueue> provideMediaEventQueueProvider;
    private Provider<MediaReportDAO> provideMediaReportDAOProvider;
    private Provider<MediaReportClient> provideMediaReportClientProvider;
    private Provider<MediaReportDispatcherServices> provideMediaReportDispatcherServicesProvider;
    private Provider<ScheduledExecutorService> provideScheduledExecutorServiceProvider;
    private Provider<AndroidPlatform> androidPlatformProvider;
    private Provider<ExternalDevices> provideExternalDevicesProvider;
    private Provider<BatteryInfoProvider> batteryInfoProvider;
    private Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;
    private Provider<MediaEventProducer> provideAloysiusNetworkReporterEventProducerProvider;
    private Provider<MediaEventProducer> provideAloysiusAudioReporterEventProducerProvider;
    private Provider<MediaEventProducer> provideAloysiusDeviceReporterEventProducerProvider;
    private Provider<MediaEventProducer> provideAloysiusDisplayReporterProvider;
    private Provider<MediaEventProducer> provideAloysiusWeblabReporterProvider;
    /**
     * Each get() builds a new set from five producer providers. Only the audio producer's provider
     * is memoized, so the network, device, display and weblab producers in the set are new objects
     * on every get().
     */
    private Provider<Set<MediaEventProducer>> setOfMediaEventProducerProvider;
    private Provider<BatchDispatcherListener> provideBatchDispatcherListenerProvider;
    private Provider<MediaEventDispatcher> provideMediaEventDispatcherProvider;
    private Provider<PeriodicMediaEventScheduler> providePeriodicMediaEventSchedulerProvider;
    private Provider<AloysiusBootstrapLoader> provideAppBootstrapLoaderProvider;
    private Provider<SyeAloysiusReporters.Factory> syeAloysiusReportersFactoryProvider;
    private Provider<EventReporterFactory> provideEventReporterFactoryProvider;
    private Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider;
    private Provider<ImageVideoPlayer> imageVideoPlayerProvider;
    private Provider<SimpleVideoPresentationEventReporter> simpleVideoPresentationEventReporterProvider;
    private Provider<VideoPresentationEventReporter> provideVideoPresentationEventReporterProvider;
    private Provider<ImageVideoPlayerDiagnosticsController> imageVideoPlayerDiagnosticsControllerProvider;
    private Provider<ImageVideoPresentationFactory> imageVideoPresentationFactoryProvider;
    private Provider<VideoPresentationFactory> provideImageVideoPresentationFactoryProvider;
    private Provider<QOSCommunicationService> provideQOSCommunicationServiceProvider;
    private Provider<AndroidVideoPlayer> androidVideoPlayerProvider;
    private Provider<AndroidVideoPlayerDiagnosticsController> androidVideoPlayerDiagnosticsControllerProvider;
    private Provider<AndroidVideoPresentationFactory> androidVideoPresentationFactoryProvider;
    private Provider<VideoPresentationFactory> provideAndroidVideoPresentationFactoryProvider;
    private Provider<MultiNetworkHistoryManager> multiNetworkHistoryManagerProvider;
    private Provider<NetworkHistoryManager> provideNetworkHistoryManagerProvider;
    /**
     * Root singleton of the graph. Almost every player, content-session and reporting binding
     * depends on it, so initialize creates it first.
     */
    private Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;
    private Provider<DownloadService> provideDownloadServiceProvider;
    private Provider<FileSystem> provideFileSystemProvider;
    private Provider<MediaProfiler> provideMediaProfilerProvider;
    private Provider<PlaybackNativeLibrariesLoader> playbackNativeLibrariesLoaderProvider;
    private Provider<MemoryAllocator> provideMemoryAllocatorProvider;
    private Provider<ExecutorService> provideExecutorServiceProvider;
    private Provider<FileBackedContentStore> provideFileBackedComponentContentStoreProvider;
    private Provider<MemoryBackedContentStore> provideMemoryBackedComponentContentStoreProvider;
    private Provider<DynamicManifestContentStore> provideManifestComponentContentStoreProvider;
    private Provider<CompositeSmoothStreamingContentStore> compositeSmoothStreamingContentStoreProvider;
    private Provider<SmoothStreamingContentStore> provideSmoothStreamingContentStoreProvider;
    private Provider<RendererSchemeController> rendererSchemeControllerProvider;
    private Provider<SingleFileContentStore> provideSingleFileComponentContentStoreProvider;
    private Provider<DashContentSessionFactory> dashContentSessionFactoryProvider;
    private Provider<DashMiyagiContentSessionFactory> dashMiyagiContentSessionFactoryProvider;
    private Provider<SmoothStreamingDashHeuristicsContentSesionFactory> smoothStreamingDashHeuristicsContentSesionFactoryProvider;
    private Provider<DashDownloadContentSessionFactory> dashDownloadContentSessionFactoryProvider;
    private Provider<DefaultHeuristicsConfigurationSynchronizer> defaultHeuristicsConfigurationSynchronizerProvider;
    private Provider<CompositeContentSessionFactory> compositeContentSessionFactoryProvider;
    private Provider<ContentSessionFactory> provideContentSessionFactoryProvider;
    private Provider<PlayReadyAvodLicensingService> playReadyAvodLicensingServiceProvider;
    private Provider<PlaybackSupportEvaluator> providePlaybackSupportEvaluatorProvider;
    private Provider<PlayReadyLicensingService> providePlayReadyLicensingServiceProvider;
    private Provider<WidevineAvodLicensingService> widevineAvodLicensingServiceProvider;
    private Provider<WidevineLicensingService> provideWidevineLicensingServiceProvider;
    private Provider<DrmSystemImpl> drmSystemImplProvider;
    /**
     * Shared singleton DRM system. MediaSystem receives this provider itself rather than a
     * resolved instance, so the DRM system is built only when MediaSystem first calls get().
     */
    private Provider<BaseDrmSystem> provideBaseDrmSystemProvider;
    private Provider<ContentStore> provideContentStoreProvider;
    private Provider<QoSEventManagerFactory> qoSEventManagerFactoryProvider;
    private Provider<AdvertisingIdCollector> provideAdIdProvider;
    private Provider<AVODContentUrlFetcher> aVODContentUrlFetcherProvider;
    private Provider<ContentUrlFetcher> provideContentUrlFetcherProvider;
    private Provider<ClientCacheConfig> providePlaybackClientsConfigProvider;
    private Provider<PrioritizingVideoCacheManager> prioritizingVideoCacheManagerProvider;
    private Provider<VideoCacheManager> provideCacheManagerProvider;
    private Provider<SmoothStreamingVideoPresentationEventReporter> smoothStreamingVideoPresentationEventReporterProvider;
    private Provider<PlayerLifecycleConfig> providePlayerLifecycleConfigProvider;
    private Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider;
    private Provider<VideoPresentationFactory> provideAdEnabledVideoPresentationFactoryProvider;
    private Provider<AdUriProxy> adUriProxyProvider;
    private Provider<AdManagerBasedAdPlanFactory> adManagerBasedAdPlanFactoryProvider;
    private Provider<AdPlanFactory> provideAdPlanFactoryProvider;
    private Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider;
    private Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;
    private Provider<AndroidLockFactory> androidLockFactoryProvider;
    private Provider<PowerManagementLockFactory> providePowerManagementLockFactoryProvider;
    private Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;
    private Provider<AdEnabledVideoPlayer> provideAdEnabledVideoPlayerProvider;
    private Provider<AdEnabledVideoPresentationFactory> adEnabledVideoPresentationFactoryProvider;
    /**
     * Set of three presentation factories (image, Android, ad-enabled), rebuilt on each get(). The
     * Sye factory is not in this set; it is passed to the first-match factory as a separate
     * argument.
     */
    private Provider<Set<VideoPresentationFactory>> setOfVideoPresentationFactoryProvider;
    /**
     * Starts out as a DelegateFactory in initialize and is reassigned to the memoized first-match
     * provider once the cycle is closed. After the constructor it points directly at the
     * DoubleCheck provider.
     */
    private Provider<FirstMatchVideoPresentationFactory> firstMatchVideoPresentationFactoryProvider;
    private Provider<VolumeManager> volumeManagerProvider;
    private Provider<ConfigurablePlaybackSupportEvaluator> provideConfigurablePlaybackSupportEvaluatorProvider;
    private Provider<DownloadExecutorFactory> provideDownloadExecutorFactoryProvider;
    private Provider<DownloadLicenseManager> provideDownloadLicenseManagerProvider;
    private QoSModule_Dagger qoSModule_Dagger;
    private AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;
    private Provider<QosEventModelMediaComponent> qosEventModelMediaComponentProvider;
    private Provider<MediaComponent> provideEventModelMediaComponentProvider;
    private Provider<DrmLicenseCleaner> drmLicenseCleanerProvider;
    private Provider<MediaComponent> provideLicenseCleanerProvider;
    private Provider<MediaComponent> getHeuristicsConfigurationSynchronizerAsMediaComponentProvider;
    private ContentModule_Dagger contentModule_Dagger;
    private Provider<MediaComponent> providesMediaComponentProvider;
    /**
     * Each get() builds a set of four media components: the QoS event model, the DRM license
     * cleaner, the heuristics configuration synchronizer and the content module's component built
     * from the file-backed store. MediaSystem receives this provider, not a set.
     */
    private Provider<Set<MediaComponent>> setOfMediaComponentProvider;
    private DashModule_Dagger dashModule_Dagger;
    private SmoothStreamModule_Dagger smoothStreamModule_Dagger;
    private PlayerHeuristicsModule_Dagger playerHeuristicsModule_Dagger;

    /**
     * initialize must run before initialize2. initialize2 hands the factories it creates providers
     * that initialize assigns: the base DRM system, the licensing service, the executor service,
     * the heuristics synchronizer and the file-backed store. Swapping the two calls would pass
     * still-null fields to those factories. initialize2 also assigns the dash, smooth-stream and
     * player-heuristics module fields, which getSetOfLoadableNativeLibrary needs.
     */
    private DaggerMediaSystem_MediaSystemComponent(Builder builder) {
        this.initialize(builder);
        this.initialize2(builder);
    }

    /**
     * Returns a new Builder with no modules set. Only adaptiveStreamingModule_Dagger must be
     * supplied before build(); every other module falls back to a default instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public VideoPresentationFactory getVideoPresentationFactory() {
        // Not cached. Every call runs the media module's provide method again on the first-match
        // factory, which is memoized, so the wrapped factory is the same object each time. If the
        // module returns null, checkNotNull throws NullPointerException with the given message
        // instead of returning null.
        return Preconditions.checkNotNull(MediaModule_Dagger_ProvideVideoPresentationFactoryFactory.proxyProvideVideoPresentationFactory(this.mediaModule_Dagger, this.firstMatchVideoPresentationFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public MediaSystem injectMediaSystem(MediaSystem instance) {
        // Fills the given object's fields in place and returns that same object, so a caller can
        // chain on it or ignore the result.
        return this.injectMediaSystem2(instance);
    }

    private Context getContext() {
        // Rebuilt on every call. It passes the shared-context singleton to the media module's
        // provide method and rejects a null result with NullPointerException. The platform,
        // battery and reporter helpers below all obtain their Context through this method.
        return Preconditions.checkNotNull(MediaModule_Dagger_ProvideAppContextFactory.proxyProvideAppContext(this.mediaModule_Dagger, this.mediaSystemSharedContextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private AndroidPlatform getAndroidPlatform() {
        // Calls the constructor directly rather than androidPlatformProvider, so two calls produce
        // two AndroidPlatform objects, each wrapping the Context returned by getContext.
        return new AndroidPlatform(this.getContext());
    }

    private ExternalDevices getExternalDevices() {
        // Each call builds a new AndroidPlatform and passes it to the media module. The module's
        // result is null-checked, and no ExternalDevices value is kept between calls.
        return Preconditions.checkNotNull(MediaModule_Dagger_ProvideExternalDevicesFactory.proxyProvideExternalDevices(this.mediaModule_Dagger, this.getAndroidPlatform()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private BatteryInfoProvider getBatteryInfoProvider() {
        // A new BatteryInfoProvider on each call, built on the Context from getContext.
        return new BatteryInfoProvider(this.getContext());
    }

    private QosEventReporterFactory getQosEventReporterFactory() {
        // Each call composes a new reporter factory from the shared-context singleton plus a
        // freshly built ExternalDevices and BatteryInfoProvider. As a result,
        // getEventReporterFactory never hands out the same QosEventReporterFactory twice.
        return new QosEventReporterFactory(this.mediaSystemSharedContextProvider.get(), this.getExternalDevices(), this.getBatteryInfoProvider());
    }

    private MediaEventProducer getAloysiusNetworkReporterEventProducer() {
        // The network, device, display and weblab producer helpers all write into the one memoized
        // media event queue, and each result is null-checked. The audio producer has no helper
        // because its provider is memoized and is read directly in getSetOfMediaEventProducer.
        return Preconditions.checkNotNull(this.aloysiusReporterModule_Dagger.provideAloysiusNetworkReporterEventProducer(this.provideMediaEventQueueProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private MediaEventProducer getAloysiusDeviceReporterEventProducer() {
        return Preconditions.checkNotNull(this.aloysiusReporterModule_Dagger.provideAloysiusDeviceReporterEventProducer(this.provideMediaEventQueueProvider.get(), this.getContext()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private MediaEventProducer getAloysiusDisplayReporter() {
        return Preconditions.checkNotNull(this.aloysiusReporterModule_Dagger.provideAloysiusDisplayReporter(this.provideMediaEventQueueProvider.get(), this.getContext()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private MediaEventProducer getAloysiusWeblabReporter() {
        return Preconditions.checkNotNull(this.aloysiusReporterModule_Dagger.provideAloysiusWeblabReporter(this.provideMediaEventQueueProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private Set<MediaEventProducer> getSetOfMediaEventProducer() {
        // Produces the same five producers as setOfMediaEventProducerProvider, in the order
        // network, audio, device, display, weblab. Four are new on every call, and the audio
        // producer is the shared singleton. Guava's ImmutableSet.of keeps that insertion order,
        // rejects null elements and stores equal elements once.
        return ImmutableSet.of(this.getAloysiusNetworkReporterEventProducer(), this.provideAloysiusAudioReporterEventProducerProvider.get(), this.getAloysiusDeviceReporterEventProducer(), this.getAloysiusDisplayReporter(), this.getAloysiusWeblabReporter());
    }

    @Override
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        // Returns a new factory on each call. The queue, dispatcher and bootstrap loader are
        // memoized singletons, and the producer set is freshly built by
        // getSetOfMediaEventProducer. The periodic scheduler is passed as a Provider rather than
        // as an instance, and that provider is unscoped, so each get() on it inside the factory
        // asks the reporter module for a new scheduler.
        return new PlaybackMediaEventReporters.Factory(this.provideMediaEventQueueProvider.get(), this.provideMediaEventDispatcherProvider.get(), this.providePeriodicMediaEventSchedulerProvider, this.getSetOfMediaEventProducer(), this.provideAppBootstrapLoaderProvider.get(), this.getContext());
    }

    private FileSystem getFileSystem() {
        // Builds a new AndroidPlatform and asks the media module for a FileSystem over it. The
        // result is null-checked and not cached.
        return Preconditions.checkNotNull(MediaModule_Dagger_ProvideFileSystemFactory.proxyProvideFileSystem(this.mediaModule_Dagger, this.getAndroidPlatform()), "Cannot return null from a non-@Nullable @Provides method");
    }

    private Set<LoadableNativeLibrary> getSetOfLoadableNativeLibrary() {
        // Collects four native libraries, from the content, dash, smooth-stream and
        // player-heuristics modules in that order. Each one is null-checked before the set is
        // built. The module fields it reads are assigned in initialize and initialize2, so this
        // helper works only after the constructor has run.
        return ImmutableSet.of(Preconditions.checkNotNull(ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory.proxyProvidesMemoryAllocatorNativeLibrary(this.contentModule_Dagger), "Cannot return null from a non-@Nullable @Provides method"), Preconditions.checkNotNull(DashModule_Dagger_ProvideDashNativeLibraryFactory.proxyProvideDashNativeLibrary(this.dashModule_Dagger), "Cannot return null from a non-@Nullable @Provides method"), Preconditions.checkNotNull(SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory.proxyProvideSmoothStreamNativeLibrary(this.smoothStreamModule_Dagger), "Cannot return null from a non-@Nullable @Provides method"), Preconditions.checkNotNull(PlayerHeuristicsModule_Dagger_ProvidePlayerHeuristicsNativeLibraryFactory.proxyProvidePlayerHeuristicsNativeLibrary(this.playerHeuristicsModule_Dagger), "Cannot return null from a non-@Nullable @Provides method"));
    }

    private AloysiusInitializer getAloysiusInitializer() {
        // A new initializer on each call. It wraps three memoized singletons: the bootstrap
        // loader, the media event dispatcher and the media event queue. Two calls therefore share
        // all of their collaborators.
        return new AloysiusInitializer(this.provideAppBootstrapLoaderProvider.get(), this.provideMediaEventDispatcherProvider.get(), this.provideMediaEventQueueProvider.get());
    }

    @SuppressWarnings(value="unchecked")
    private void initialize(Builder builder) {
        // Assignment order is a rule in this method: a provider field must be assigned before it
        // is passed to another factory. A field that is passed while still null gives that factory
        // a null provider. The shared context goes first because nearly every later binding takes
        // it.
        this.mediaSystemSharedContextProvider = DoubleCheck.provider(MediaSystemSharedContext_Factory.create());
        this.provideAppContextProvider = MediaModule_Dagger_ProvideAppContextFactory.create(builder.mediaModule_Dagger, this.mediaSystemSharedContextProvider);
        // Stored here so that getContext, getFileSystem and the other helpers can reach the media
        // module after construction. The line above reads the module from the Builder directly,
        // because this field is still null at that point.
        this.mediaModule_Dagger = builder.mediaModule_Dagger;
        // One memoized database helper sits under both the media event DAO and the media report
        // DAO, so events and reports share it. The queue in turn is built on the event DAO.
        this.provideDBOpenHelperSupplierProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideDBOpenHelperSupplierFactory.create(builder.mediaEventModule_Dagger, this.provideAppContextProvider));
        this.provideMediaEventDAOProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaEventDAOFactory.create(builder.mediaEventModule_Dagger, this.provideDBOpenHelperSupplierProvider));
        this.provideMediaEventQueueProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaEventQueueFactory.create(builder.mediaEventModule_Dagger, this.provideMediaEventDAOProvider));
        this.provideMediaReportDAOProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaReportDAOFactory.create(builder.mediaEventModule_Dagger, this.provideDBOpenHelperSupplierProvider, this.provideAppContextProvider));
        this.provideMediaReportClientProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaReportClientFactory.create(builder.mediaEventModule_Dagger));
        // Report client, dispatcher services and the scheduled executor are memoized singletons.
        // The dispatcher and the bootstrap loader receive these same objects.
        this.provideMediaReportDispatcherServicesProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory.create(builder.mediaEventModule_Dagger, this.provideMediaReportClientProvider));
        this.provideScheduledExecutorServiceProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory.create(builder.mediaEventModule_Dagger));
        // These platform, device and battery providers are unscoped; each get() builds new
        // objects. The private helpers getAndroidPlatform, getExternalDevices and
        // getBatteryInfoProvider construct the same kinds of objects without going through these
        // providers.
        this.androidPlatformProvider = AndroidPlatform_Factory.create(this.provideAppContextProvider);
        this.provideExternalDevicesProvider = MediaModule_Dagger_ProvideExternalDevicesFactory.create(builder.mediaModule_Dagger, this.androidPlatformProvider);
        this.batteryInfoProvider = BatteryInfoProvider_Factory.create(this.provideAppContextProvider);
        // Unscoped, so each get() yields a new QosEventReporterFactory. Each one shares the
        // context singleton but has its own ExternalDevices and BatteryInfoProvider.
        this.qosEventReporterFactoryProvider = QosEventReporterFactory_Factory.create(this.mediaSystemSharedContextProvider, this.provideExternalDevicesProvider, this.batteryInfoProvider);
        this.provideAloysiusNetworkReporterEventProducerProvider = AloysiusReporterModule_Dagger_ProvideAloysiusNetworkReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, this.provideMediaEventQueueProvider);
        // Assigned before the audio producer below, which takes it as an argument. VolumeManager
        // itself is unscoped; the ad-enabled presentation factory also receives this provider.
        this.volumeManagerProvider = VolumeManager_Factory.create(this.provideAppContextProvider);
        // The only memoized event producer, so every producer set built from it, and every get()
        // on the set provider, shares one audio reporter and one VolumeManager obtained when it
        // was first built.
        this.provideAloysiusAudioReporterEventProducerProvider = DoubleCheck.provider(AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, this.provideMediaEventQueueProvider, this.volumeManagerProvider));
        this.provideAloysiusDeviceReporterEventProducerProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDeviceReporterEventProducerFactory.create(builder.aloysiusReporterModule_Dagger, this.provideMediaEventQueueProvider, this.provideAppContextProvider);
        this.provideAloysiusDisplayReporterProvider = AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory.create(builder.aloysiusReporterModule_Dagger, this.provideMediaEventQueueProvider, this.provideAppContextProvider);
        this.provideAloysiusWeblabReporterProvider = AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory.create(builder.aloysiusReporterModule_Dagger, this.provideMediaEventQueueProvider);
        // builder(5, 0) declares five single-element providers and no collection providers. Each
        // get() calls all five and builds a new set. The batch dispatcher listener and both
        // reporter factory providers below take this set provider.
        this.setOfMediaEventProducerProvider = SetFactory.<MediaEventProducer>builder(5, 0).addProvider(this.provideAloysiusNetworkReporterEventProducerProvider).addProvider(this.provideAloysiusAudioReporterEventProducerProvider).addProvider(this.provideAloysiusDeviceReporterEventProducerProvider).addProvider(this.provideAloysiusDisplayReporterProvider).addProvider(this.provideAloysiusWeblabReporterProvider).build();
        this.provideBatchDispatcherListenerProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory.create(builder.mediaEventModule_Dagger, this.setOfMediaEventProducerProvider));
        // Memoized dispatcher built from the event queue, report DAO, dispatcher services,
        // scheduled executor, a QoS reporter factory and the batch listener. Because it is built
        // only once, it captures the one QosEventReporterFactory that exists when it is first
        // requested.
        this.provideMediaEventDispatcherProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideMediaEventDispatcherFactory.create(builder.mediaEventModule_Dagger, this.provideMediaEventQueueProvider, this.provideMediaReportDAOProvider, this.provideMediaReportDispatcherServicesProvider, this.provideScheduledExecutorServiceProvider, this.qosEventReporterFactoryProvider, this.provideBatchDispatcherListenerProvider));
        // Unscoped, so each get() asks the reporter module for a scheduler again. Both reporter
        // factories receive this provider rather than a scheduler instance.
        this.providePeriodicMediaEventSchedulerProvider = AloysiusReporterModule_Dagger_ProvidePeriodicMediaEventSchedulerFactory.create(builder.aloysiusReporterModule_Dagger);
        // Memoized loader built on the same report client, dispatcher, dispatcher services and
        // scheduled executor as the dispatcher above, so they share those objects.
        this.provideAppBootstrapLoaderProvider = DoubleCheck.provider(MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory.create(builder.mediaEventModule_Dagger, this.provideMediaReportClientProvider, this.provideMediaEventDispatcherProvider, this.provideMediaReportDispatcherServicesProvider, this.provideScheduledExecutorServiceProvider));
        // Takes the same six inputs as the playback reporters factory provider assigned further
        // down, in the same order. It is unscoped, so each get() gives a new Sye reporters
        // factory.
        this.syeAloysiusReportersFactoryProvider = SyeAloysiusReporters_Factory_Factory.create(this.provideMediaEventQueueProvider, this.provideMediaEventDispatcherProvider, this.providePeriodicMediaEventSchedulerProvider, this.setOfMediaEventProducerProvider, this.provideAppBootstrapLoaderProvider, this.provideAppContextProvider);
        this.provideEventReporterFactoryProvider = QoSModule_Dagger_ProvideEventReporterFactoryFactory.create(builder.qoSModule_Dagger, this.qosEventReporterFactoryProvider);
        // The Sye presentation factory is unscoped and is consumed only by the first-match
        // factory. Because the first-match factory is memoized, in practice one Sye factory is
        // built when the first-match factory is first requested.
        this.syeVideoPresentationFactoryProvider = SyeVideoPresentationFactory_Factory.create(this.syeAloysiusReportersFactoryProvider, this.provideAppContextProvider, this.provideEventReporterFactoryProvider);
        this.imageVideoPlayerProvider = ImageVideoPlayer_Factory.create(this.mediaSystemSharedContextProvider);
        this.simpleVideoPresentationEventReporterProvider = SimpleVideoPresentationEventReporter_Factory.create(this.qosEventReporterFactoryProvider);
        // Routes the simple QoS reporter through the adaptive-streaming module. The image and
        // Android presentation factories both use this reporter binding.
        this.provideVideoPresentationEventReporterProvider = AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory.create(builder.adaptiveStreamingModule_Dagger, this.simpleVideoPresentationEventReporterProvider);
        this.imageVideoPlayerDiagnosticsControllerProvider = ImageVideoPlayerDiagnosticsController_Factory.create(this.provideAppContextProvider);
        // The image presentation path combines an image player, the event reporter, a diagnostics
        // controller and the app context. None of these providers is memoized.
        this.imageVideoPresentationFactoryProvider = ImageVideoPresentationFactory_Factory.create(this.imageVideoPlayerProvider, this.provideVideoPresentationEventReporterProvider, this.imageVideoPlayerDiagnosticsControllerProvider, this.provideAppContextProvider);
        this.provideImageVideoPresentationFactoryProvider = MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory.create(builder.mediaModule_Dagger, this.imageVideoPresentationFactoryProvider);
        // Memoized QOS communication service. The same object reaches the Android player, the ad
        // URI proxy, the ad plan factory and the playback session factory.
        this.provideQOSCommunicationServiceProvider = DoubleCheck.provider(AloysiusReporterModule_Dagger_ProvideQOSCommunicationServiceFactory.create(builder.aloysiusReporterModule_Dagger));
        this.androidVideoPlayerProvider = AndroidVideoPlayer_Factory.create(this.mediaSystemSharedContextProvider, this.provideQOSCommunicationServiceProvider);
        this.androidVideoPlayerDiagnosticsControllerProvider = AndroidVideoPlayerDiagnosticsController_Factory.create(this.mediaSystemSharedContextProvider);
        // The Android presentation path mirrors the image one, but its player also takes the QOS
        // communication service. The diagnostics controller is built from the shared context
        // rather than the app context.
        this.androidVideoPresentationFactoryProvider = AndroidVideoPresentationFactory_Factory.create(this.androidVideoPlayerProvider, this.provideVideoPresentationEventReporterProvider, this.androidVideoPlayerDiagnosticsControllerProvider, this.provideAppContextProvider);
        this.provideAndroidVideoPresentationFactoryProvider = MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory.create(builder.mediaModule_Dagger, this.androidVideoPresentationFactoryProvider);
        // Both network history levels are memoized, so every content session factory sees one
        // network history manager.
        this.multiNetworkHistoryManagerProvider = DoubleCheck.provider(MultiNetworkHistoryManager_Factory.create(this.provideAppContextProvider));
        this.provideNetworkHistoryManagerProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideNetworkHistoryManagerFactory.create(builder.contentModule_Dagger, this.multiNetworkHistoryManagerProvider));
        // Download service, media profiler and native-library loader are memoized singletons. The
        // file system and executor service providers are not memoized, so each get() of them goes
        // back to the media module.
        this.provideDownloadServiceProvider = DoubleCheck.provider(MediaModule_Dagger_ProvideDownloadServiceFactory.create(builder.mediaModule_Dagger));
        this.provideFileSystemProvider = MediaModule_Dagger_ProvideFileSystemFactory.create(builder.mediaModule_Dagger, this.androidPlatformProvider);
        this.provideMediaProfilerProvider = DoubleCheck.provider(MediaModule_Dagger_ProvideMediaProfilerFactory.create(builder.mediaModule_Dagger));
        this.playbackNativeLibrariesLoaderProvider = DoubleCheck.provider(PlaybackNativeLibrariesLoader_Factory.create(this.mediaSystemSharedContextProvider));
        // The memory allocator depends on the native-library loader singleton, and it is memoized,
        // so it is built once.
        this.provideMemoryAllocatorProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideMemoryAllocatorFactory.create(builder.contentModule_Dagger, this.playbackNativeLibrariesLoaderProvider));
        this.provideExecutorServiceProvider = MediaModule_Dagger_ProvideExecutorServiceFactory.create(builder.mediaModule_Dagger, this.mediaSystemSharedContextProvider);
        // The file-backed store is a memoized singleton. The memory-backed store wraps it together
        // with the allocator, and the single-file store and the content module's media component
        // are built on it too.
        this.provideFileBackedComponentContentStoreProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory.create(builder.contentModule_Dagger, this.provideAppContextProvider, this.provideFileSystemProvider, this.provideExecutorServiceProvider));
        this.provideMemoryBackedComponentContentStoreProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory.create(builder.contentModule_Dagger, this.provideMemoryAllocatorProvider, this.provideFileBackedComponentContentStoreProvider));
        this.provideManifestComponentContentStoreProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideManifestComponentContentStoreFactory.create(builder.contentModule_Dagger));
        // The composite store is not memoized. Each get() builds a new composite over the same
        // three singleton component stores: memory-backed, file-backed and manifest.
        this.compositeSmoothStreamingContentStoreProvider = CompositeSmoothStreamingContentStore_Factory.create(this.provideMemoryBackedComponentContentStoreProvider, this.provideFileBackedComponentContentStoreProvider, this.provideManifestComponentContentStoreProvider);
        // Both this binding and provideContentStoreProvider further down go through the content
        // module from the same composite provider, so each get() of either one starts from a new
        // composite.
        this.provideSmoothStreamingContentStoreProvider = ContentModule_Dagger_ProvideSmoothStreamingContentStoreFactory.create(builder.contentModule_Dagger, this.compositeSmoothStreamingContentStoreProvider);
        // One renderer scheme controller is shared by the content session factories, the DRM
        // system, the cache manager, the playback session factory, the configurable support
        // evaluator, the download executor factory and MediaSystem.
        this.rendererSchemeControllerProvider = DoubleCheck.provider(RendererSchemeController_Factory.create());
        this.provideSingleFileComponentContentStoreProvider = DoubleCheck.provider(ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory.create(builder.contentModule_Dagger, this.provideFileBackedComponentContentStoreProvider));
        // The dash and dash-download session factories take the single-file store as a tenth
        // dependency; the Miyagi and heuristics factories take nine. All four share their first
        // nine dependencies in the same order.
        this.dashContentSessionFactoryProvider = DoubleCheck.provider(DashContentSessionFactory_Factory.create(this.provideNetworkHistoryManagerProvider, this.mediaSystemSharedContextProvider, this.provideDownloadServiceProvider, this.provideFileSystemProvider, this.provideMediaProfilerProvider, this.provideSmoothStreamingContentStoreProvider, this.playbackNativeLibrariesLoaderProvider, this.rendererSchemeControllerProvider, this.provideFileBackedComponentContentStoreProvider, this.provideSingleFileComponentContentStoreProvider));
        // The only content session factory that is not memoized, so each get() of this provider
        // gives a new Miyagi factory.
        this.dashMiyagiContentSessionFactoryProvider = DashMiyagiContentSessionFactory_Factory.create(this.provideNetworkHistoryManagerProvider, this.mediaSystemSharedContextProvider, this.provideDownloadServiceProvider, this.provideFileSystemProvider, this.provideMediaProfilerProvider, this.provideSmoothStreamingContentStoreProvider, this.playbackNativeLibrariesLoaderProvider, this.rendererSchemeControllerProvider, this.provideFileBackedComponentContentStoreProvider);
        this.smoothStreamingDashHeuristicsContentSesionFactoryProvider = DoubleCheck.provider(SmoothStreamingDashHeuristicsContentSesionFactory_Factory.create(this.provideNetworkHistoryManagerProvider, this.mediaSystemSharedContextProvider, this.provideDownloadServiceProvider, this.provideFileSystemProvider, this.provideMediaProfilerProvider, this.provideSmoothStreamingContentStoreProvider, this.playbackNativeLibrariesLoaderProvider, this.rendererSchemeControllerProvider, this.provideFileBackedComponentContentStoreProvider));
        this.dashDownloadContentSessionFactoryProvider = DoubleCheck.provider(DashDownloadContentSessionFactory_Factory.create(this.provideNetworkHistoryManagerProvider, this.mediaSystemSharedContextProvider, this.provideDownloadServiceProvider, this.provideFileSystemProvider, this.provideMediaProfilerProvider, this.provideSmoothStreamingContentStoreProvider, this.playbackNativeLibrariesLoaderProvider, this.rendererSchemeControllerProvider, this.provideFileBackedComponentContentStoreProvider, this.provideSingleFileComponentContentStoreProvider));
        this.defaultHeuristicsConfigurationSynchronizerProvider = DoubleCheck.provider(DefaultHeuristicsConfigurationSynchronizer_Factory.create(this.provideEventReporterFactoryProvider));
        // The memoized composite session factory gathers all four session factories and the
        // heuristics synchronizer. The synchronizer singleton is also exposed as a media component
        // in initialize2.
        this.compositeContentSessionFactoryProvider = DoubleCheck.provider(CompositeContentSessionFactory_Factory.create(this.dashContentSessionFactoryProvider, this.dashMiyagiContentSessionFactoryProvider, this.smoothStreamingDashHeuristicsContentSesionFactoryProvider, this.dashDownloadContentSessionFactoryProvider, this.defaultHeuristicsConfigurationSynchronizerProvider));
        // Cache manager, playback session factory and download executor factory all take this
        // memoized binding, so they share one composite.
        this.provideContentSessionFactoryProvider = DoubleCheck.provider(AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory.create(builder.adaptiveStreamingModule_Dagger, this.compositeContentSessionFactoryProvider));
        this.providePlaybackSupportEvaluatorProvider = DoubleCheck.provider(MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory.create(builder.mediaModule_Dagger));
        // The licensing service wrappers are unscoped, but the module bindings over them are
        // memoized, so each licensing service is built only once. Both use the memoized playback
        // support evaluator.
        this.playReadyAvodLicensingServiceProvider = PlayReadyAvodLicensingService_Factory.create(this.providePlaybackSupportEvaluatorProvider);
        this.providePlayReadyLicensingServiceProvider = DoubleCheck.provider(MediaModule_Dagger_ProvidePlayReadyLicensingServiceFactory.create(builder.mediaModule_Dagger, this.playReadyAvodLicensingServiceProvider));
        this.widevineAvodLicensingServiceProvider = WidevineAvodLicensingService_Factory.create(this.providePlaybackSupportEvaluatorProvider);
        this.provideWidevineLicensingServiceProvider = DoubleCheck.provider(MediaModule_Dagger_ProvideWidevineLicensingServiceFactory.create(builder.mediaModule_Dagger, this.widevineAvodLicensingServiceProvider));
        // The memoized DRM system collects the renderer controller, an event reporter factory, the
        // executor, both licensing services and the profiler. The base DRM system wraps it once
        // through the DRM module.
        this.drmSystemImplProvider = DoubleCheck.provider(DrmSystemImpl_Factory.create(this.rendererSchemeControllerProvider, this.provideEventReporterFactoryProvider, this.provideExecutorServiceProvider, this.providePlayReadyLicensingServiceProvider, this.provideWidevineLicensingServiceProvider, this.provideMediaProfilerProvider));
        this.provideBaseDrmSystemProvider = DoubleCheck.provider(DrmModule_Dagger_ProvideBaseDrmSystemFactory.create(builder.drmModule_Dagger, this.drmSystemImplProvider));
        // Not memoized: each get() runs the content module on a new composite store. The cache
        // manager and the download executor factory both receive this provider.
        this.provideContentStoreProvider = ContentModule_Dagger_ProvideContentStoreFactory.create(builder.contentModule_Dagger, this.compositeSmoothStreamingContentStoreProvider);
        this.qoSEventManagerFactoryProvider = DoubleCheck.provider(QoSEventManagerFactory_Factory.create(this.mediaSystemSharedContextProvider, this.qosEventReporterFactoryProvider));
        this.provideAdIdProvider = DoubleCheck.provider(AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory.create(builder.adaptiveStreamingModule_Dagger));
        // The URL fetcher is unscoped and exposed through an unscoped module binding. It shares
        // the memoized profiler, support evaluator and ad id collector.
        this.aVODContentUrlFetcherProvider = AVODContentUrlFetcher_Factory.create(this.provideMediaProfilerProvider, this.providePlaybackSupportEvaluatorProvider, this.provideAdIdProvider);
        this.provideContentUrlFetcherProvider = MediaModule_Dagger_ProvideContentUrlFetcherFactory.create(builder.mediaModule_Dagger, this.aVODContentUrlFetcherProvider);
        this.providePlaybackClientsConfigProvider = DoubleCheck.provider(AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory.create(builder.adaptiveStreamingModule_Dagger));
        // Memoized cache manager with eleven dependencies, including the DRM system, the session
        // factory, the content store and the URL fetcher. The content caching module wraps it
        // once.
        this.prioritizingVideoCacheManagerProvider = DoubleCheck.provider(PrioritizingVideoCacheManager_Factory.create(this.provideBaseDrmSystemProvider, this.provideAppContextProvider, this.provideContentSessionFactoryProvider, this.provideFileSystemProvider, this.provideContentStoreProvider, this.qoSEventManagerFactoryProvider, this.provideContentUrlFetcherProvider, this.qosEventReporterFactoryProvider, this.playbackNativeLibrariesLoaderProvider, this.rendererSchemeControllerProvider, this.providePlaybackClientsConfigProvider));
        this.provideCacheManagerProvider = DoubleCheck.provider(ContentCachingModule_Dagger_ProvideCacheManagerFactory.create(builder.contentCachingModule_Dagger, this.prioritizingVideoCacheManagerProvider));
        this.smoothStreamingVideoPresentationEventReporterProvider = SmoothStreamingVideoPresentationEventReporter_Factory.create(this.qosEventReporterFactoryProvider, this.mediaSystemSharedContextProvider);
        this.providePlayerLifecycleConfigProvider = DoubleCheck.provider(MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory.create(builder.mediaModule_Dagger));
        // The lifecycle config is memoized, but the workflow built on it is not, so each get()
        // yields a new workflow over the same config.
        this.playerLifecycleWorkflowProvider = PlayerLifecycleWorkflow_Factory.create(this.providePlayerLifecycleConfigProvider);
        // Placeholder for the cycle between the ad plan factory and the first-match presentation factory
        firstMatchVideoPresentationFactoryProvider = new DelegateFactory();
        // Memoized ad URI proxy. The ad plan factory, the playback session factory and the
        // ad-enabled presentation factory all take this provider, so they share one proxy.
        adUriProxyProvider = DoubleCheck.provider(AdUriProxy_Factory.create(this.provideDownloadServiceProvider, this.provideFileSystemProvider, this.provideExecutorServiceProvider, this.provideQOSCommunicationServiceProvider));
        // At this point the first-match field still holds the DelegateFactory. The ad plan factory
        // therefore captures the placeholder, and calling get() on it before the delegate is set
        // further down would throw.
        this.adManagerBasedAdPlanFactoryProvider = AdManagerBasedAdPlanFactory_Factory.create(this.mediaSystemSharedContextProvider, this.firstMatchVideoPresentationFactoryProvider, adUriProxyProvider, this.provideDownloadServiceProvider, this.providePlaybackSupportEvaluatorProvider, this.provideQOSCommunicationServiceProvider, this.provideAdIdProvider);
        this.provideAdPlanFactoryProvider = AdEnabledVideoModule_Dagger_ProvideAdPlanFactoryFactory.create(builder.adEnabledVideoModule_Dagger, this.adManagerBasedAdPlanFactoryProvider);
        this.playbackMediaEventReportersFactoryProvider = PlaybackMediaEventReporters_Factory_Factory.create(this.provideMediaEventQueueProvider, this.provideMediaEventDispatcherProvider, this.providePeriodicMediaEventSchedulerProvider, this.setOfMediaEventProducerProvider, this.provideAppBootstrapLoaderProvider, this.provideAppContextProvider);
        // The memoized playback session factory takes fifteen dependencies. It sits inside the
        // cycle because it receives the ad plan factory provider, whose ad plans lead back to the
        // first-match factory.
        this.playbackSessionFactoryProvider = DoubleCheck.provider(PlaybackSessionFactory_Factory.create(this.mediaSystemSharedContextProvider, this.provideContentSessionFactoryProvider, this.provideMediaProfilerProvider, this.provideBaseDrmSystemProvider, this.provideCacheManagerProvider, this.provideDownloadServiceProvider, this.smoothStreamingVideoPresentationEventReporterProvider, this.provideContentUrlFetcherProvider, this.providePlaybackSupportEvaluatorProvider, this.rendererSchemeControllerProvider, this.playerLifecycleWorkflowProvider, this.provideAdPlanFactoryProvider, this.adUriProxyProvider, this.playbackMediaEventReportersFactoryProvider, this.provideQOSCommunicationServiceProvider));
        this.androidLockFactoryProvider = AndroidLockFactory_Factory.create(this.provideAppContextProvider);
        this.providePowerManagementLockFactoryProvider = MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory.create(builder.mediaModule_Dagger, this.androidLockFactoryProvider);
        // The player factory is memoized and takes an unscoped power lock factory built from the
        // app context.
        this.amazonVideoPlayerFactoryProvider = DoubleCheck.provider(AmazonVideoPlayerFactory_Factory.create(this.mediaSystemSharedContextProvider, this.providePowerManagementLockFactoryProvider));
        // The ad-enabled player binding has no dependencies and is not memoized, so each get()
        // asks the ad-enabled video module for a player again.
        this.provideAdEnabledVideoPlayerProvider = AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory.create(builder.adEnabledVideoModule_Dagger);
        // Memoized ad-enabled presentation factory. It depends on both the playback session
        // factory and the ad plan factory, and it is the link that lets the first-match factory
        // reach itself.
        this.adEnabledVideoPresentationFactoryProvider = DoubleCheck.provider(AdEnabledVideoPresentationFactory_Factory.create(this.playbackSessionFactoryProvider, this.amazonVideoPlayerFactoryProvider, this.provideAdEnabledVideoPlayerProvider, this.provideAdPlanFactoryProvider, this.volumeManagerProvider, this.provideAdIdProvider, this.provideExecutorServiceProvider, this.adUriProxyProvider, this.provideAppContextProvider));
        this.provideAdEnabledVideoPresentationFactoryProvider = MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory.create(builder.mediaModule_Dagger, this.adEnabledVideoPresentationFactoryProvider);
        // builder(3, 0) declares three single-element providers: image, Android and ad-enabled, in
        // that order. This set must exist before the first-match factory is created on the next
        // line.
        this.setOfVideoPresentationFactoryProvider = SetFactory.<VideoPresentationFactory>builder(3, 0).addProvider(this.provideImageVideoPresentationFactoryProvider).addProvider(this.provideAndroidVideoPresentationFactoryProvider).addProvider(this.provideAdEnabledVideoPresentationFactoryProvider).build();
        ((DelegateFactory)firstMatchVideoPresentationFactoryProvider).setDelegatedProvider(firstMatchVideoPresentationFactoryProvider = DoubleCheck.provider(FirstMatchVideoPresentationFactory_Factory.create(this.syeVideoPresentationFactoryProvider, this.setOfVideoPresentationFactoryProvider)));
        // Memoized evaluator built on the renderer scheme controller singleton, which
        // getConfigurablePlaybackSupportEvaluator returns.
        this.provideConfigurablePlaybackSupportEvaluatorProvider = DoubleCheck.provider(MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory.create(builder.mediaModule_Dagger, this.rendererSchemeControllerProvider));
        // The memoized download executor factory takes the same DRM system, content store, session
        // factory, QoS manager factory, URL fetcher and renderer controller that the cache manager
        // uses.
        this.provideDownloadExecutorFactoryProvider = DoubleCheck.provider(DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory.create(builder.downloadModule_Dagger, this.provideBaseDrmSystemProvider, this.provideContentStoreProvider, this.provideContentSessionFactoryProvider, this.qoSEventManagerFactoryProvider, this.provideContentUrlFetcherProvider, this.rendererSchemeControllerProvider));
        // These module fields are needed only by getters and helpers that run after construction,
        // so they can be assigned late. The dash, smooth-stream and player-heuristics module
        // fields are set in initialize2.
        this.adaptiveStreamingModule_Dagger = builder.adaptiveStreamingModule_Dagger;
        this.provideDownloadLicenseManagerProvider = DoubleCheck.provider(DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory.create(builder.downloadModule_Dagger, this.provideBaseDrmSystemProvider, this.qosEventReporterFactoryProvider));
        this.qoSModule_Dagger = builder.qoSModule_Dagger;
        this.aloysiusReporterModule_Dagger = builder.aloysiusReporterModule_Dagger;
        this.contentModule_Dagger = builder.contentModule_Dagger;
    }

    @SuppressWarnings(value="unchecked")
    private void initialize2(Builder builder) {
        // The QoS event model component is memoized, and the QoS module binding over it is not, so
        // each get() rewraps the same component.
        this.qosEventModelMediaComponentProvider = DoubleCheck.provider(QosEventModelMediaComponent_Factory.create());
        this.provideEventModelMediaComponentProvider = QoSModule_Dagger_ProvideEventModelMediaComponentFactory.create(builder.qoSModule_Dagger, this.qosEventModelMediaComponentProvider);
        // The memoized license cleaner shares the base DRM system, the licensing service singleton
        // and the executor. The DRM module exposes it as a media component.
        this.drmLicenseCleanerProvider = DoubleCheck.provider(DrmLicenseCleaner_Factory.create(this.provideBaseDrmSystemProvider, this.providePlayReadyLicensingServiceProvider, this.provideExecutorServiceProvider));
        this.provideLicenseCleanerProvider = DrmModule_Dagger_ProvideLicenseCleanerFactory.create(builder.drmModule_Dagger, this.drmLicenseCleanerProvider);
        // Reuses the memoized heuristics synchronizer from initialize, so the media component in
        // the set and the one inside the composite session factory are the same object.
        this.getHeuristicsConfigurationSynchronizerAsMediaComponentProvider = MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory.create(builder.mediaModule_Dagger, this.defaultHeuristicsConfigurationSynchronizerProvider);
        this.providesMediaComponentProvider = ContentModule_Dagger_ProvidesMediaComponentFactory.create(builder.contentModule_Dagger, this.provideFileBackedComponentContentStoreProvider);
        // builder(4, 0) declares four single-element providers. The resulting set provider is
        // handed to MediaSystem as is.
        this.setOfMediaComponentProvider = SetFactory.<MediaComponent>builder(4, 0).addProvider(this.provideEventModelMediaComponentProvider).addProvider(this.provideLicenseCleanerProvider).addProvider(this.getHeuristicsConfigurationSynchronizerAsMediaComponentProvider).addProvider(this.providesMediaComponentProvider).build();
        // Assigned here rather than in initialize. getSetOfLoadableNativeLibrary reads these three
        // fields, so it works only once the constructor has finished.
        this.dashModule_Dagger = builder.dashModule_Dagger;
        this.smoothStreamModule_Dagger = builder.smoothStreamModule_Dagger;
        this.playerHeuristicsModule_Dagger = builder.playerHeuristicsModule_Dagger;
    }

    private MediaSystem injectMediaSystem2(MediaSystem instance) {
        // The DRM system and the media component set are injected as providers; the other eight
        // members receive values resolved right now. Of those, the event reporter factory, file
        // system, native library set, reporters factory and Aloysius initializer are built fresh
        // for this call.
        MediaSystem_MembersInjector.injectMBaseDrmSystem(instance, this.provideBaseDrmSystemProvider);
        MediaSystem_MembersInjector.injectMEventReporterFactory(instance, this.getEventReporterFactory());
        MediaSystem_MembersInjector.injectMLibrariesLoader(instance, this.playbackNativeLibrariesLoaderProvider.get());
        MediaSystem_MembersInjector.injectMFileSystem(instance, this.getFileSystem());
        MediaSystem_MembersInjector.injectMProfiler(instance, this.provideMediaProfilerProvider.get());
        // The set holds four library handles taken from four modules. Nothing in this method loads
        // them.
        MediaSystem_MembersInjector.injectMLibraries(instance, this.getSetOfLoadableNativeLibrary());
        MediaSystem_MembersInjector.injectMRendererSchemeController(instance, this.rendererSchemeControllerProvider.get());
        MediaSystem_MembersInjector.injectMPlaybackMediaEventReportersFactory(instance, this.getPlaybackMediaEventReportersFactory());
        MediaSystem_MembersInjector.injectMAloysiusInitializer(instance, this.getAloysiusInitializer());
        MediaSystem_MembersInjector.injectMComponentProvider(instance, this.setOfMediaComponentProvider);
        return instance;
    }

    @Override
    public ConfigurablePlaybackSupportEvaluator getConfigurablePlaybackSupportEvaluator() {
        // Returns the memoized evaluator, so every call gives the same instance.
        return this.provideConfigurablePlaybackSupportEvaluatorProvider.get();
    }

    @Override
    public MediaSystemSharedContext getMediaSystemSharedContext() {
        // The same shared-context singleton that almost every other binding in the graph receives.
        return this.mediaSystemSharedContextProvider.get();
    }

    @Override
    public DownloadExecutorFactory getDownloadExecutorFactory() {
        // Memoized, so repeated calls return one download executor factory.
        return this.provideDownloadExecutorFactoryProvider.get();
    }

    @Override
    public VideoCacheManager getVideoCacheManager() {
        // Returns the content caching module's memoized wrapper, so every call gives one cache
        // manager.
        return this.provideCacheManagerProvider.get();
    }

    @Override
    public ClientCacheConfig getClientCacheConfig() {
        // Memoized, so the same ClientCacheConfig instance also reaches the cache manager.
        return this.providePlaybackClientsConfigProvider.get();
    }

    @Override
    public ClientStreamPreferences getClientStreamPreferences() {
        // Not cached: each call runs the adaptive-streaming module's provide method, and a null
        // result throws NullPointerException.
        return Preconditions.checkNotNull(AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory.proxyProvideClientStreamPreferences(this.adaptiveStreamingModule_Dagger), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public DownloadLicenseManager getDownloadLicenseManager() {
        // Memoized download license manager built on the base DRM system and a QoS reporter
        // factory obtained once.
        return this.provideDownloadLicenseManagerProvider.get();
    }

    @Override
    public PlayReadyLicensingService getPlayReadyLicensingService() {
        // Returns the memoized licensing service that the DRM system and the license cleaner also
        // share.
        return this.providePlayReadyLicensingServiceProvider.get();
    }

    @Override
    public EventReporterFactory getEventReporterFactory() {
        // Each call wraps a new QosEventReporterFactory from getQosEventReporterFactory, so
        // results differ between calls. The DRM system and the Sye factory instead use
        // provideEventReporterFactoryProvider.
        return Preconditions.checkNotNull(QoSModule_Dagger_ProvideEventReporterFactoryFactory.proxyProvideEventReporterFactory(this.qoSModule_Dagger, this.getQosEventReporterFactory()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Collects module objects before construction. Each setter keeps only the last non-null value
     * passed to it, and build() fills any gaps.
     */
    public static final class Builder {
        private MediaEventModule_Dagger mediaEventModule_Dagger;
        private AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger;
        private QoSModule_Dagger qoSModule_Dagger;
        private AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger;
        private ContentModule_Dagger contentModule_Dagger;
        private DrmModule_Dagger drmModule_Dagger;
        private DownloadModule_Dagger downloadModule_Dagger;
        private AdEnabledVideoModule_Dagger adEnabledVideoModule_Dagger;
        private MediaModule_Dagger mediaModule_Dagger;
        private ContentCachingModule_Dagger contentCachingModule_Dagger;
        private DashModule_Dagger dashModule_Dagger;
        private SmoothStreamModule_Dagger smoothStreamModule_Dagger;
        private PlayerHeuristicsModule_Dagger playerHeuristicsModule_Dagger;

        private Builder() {
        }

        /**
         * Every module except the adaptive-streaming one gets a default instance when unset.
         * Because build() writes those defaults into this Builder, calling build() twice creates
         * two components that share the same module objects.
         */
        public MediaSystem.MediaSystemComponent build() {
            if (this.mediaModule_Dagger == null) {
                this.mediaModule_Dagger = new MediaModule_Dagger();
            }
            if (this.mediaEventModule_Dagger == null) {
                this.mediaEventModule_Dagger = new MediaEventModule_Dagger();
            }
            if (this.aloysiusReporterModule_Dagger == null) {
                this.aloysiusReporterModule_Dagger = new AloysiusReporterModule_Dagger();
            }
            if (this.qoSModule_Dagger == null) {
                this.qoSModule_Dagger = new QoSModule_Dagger();
            }
            // No default exists for this module, so build() throws IllegalStateException naming
            // the class when the caller has not set it. Modules checked before it may already have
            // been defaulted by then.
            if (this.adaptiveStreamingModule_Dagger == null) {
                throw new IllegalStateException(AdaptiveStreamingModule_Dagger.class.getCanonicalName() + " must be set");
            }
            if (this.contentModule_Dagger == null) {
                this.contentModule_Dagger = new ContentModule_Dagger();
            }
            if (this.drmModule_Dagger == null) {
                this.drmModule_Dagger = new DrmModule_Dagger();
            }
            if (this.contentCachingModule_Dagger == null) {
                this.contentCachingModule_Dagger = new ContentCachingModule_Dagger();
            }
            if (this.adEnabledVideoModule_Dagger == null) {
                this.adEnabledVideoModule_Dagger = new AdEnabledVideoModule_Dagger();
            }
            if (this.downloadModule_Dagger == null) {
                this.downloadModule_Dagger = new DownloadModule_Dagger();
            }
            if (this.dashModule_Dagger == null) {
                this.dashModule_Dagger = new DashModule_Dagger();
            }
            if (this.smoothStreamModule_Dagger == null) {
                this.smoothStreamModule_Dagger = new SmoothStreamModule_Dagger();
            }
            if (this.playerHeuristicsModule_Dagger == null) {
                this.playerHeuristicsModule_Dagger = new PlayerHeuristicsModule_Dagger();
            }
            // The constructor reads the Builder's fields, so every module field is non-null at
            // this point.
            return new DaggerMediaSystem_MediaSystemComponent(this);
        }

        public Builder adaptiveStreamingModule_Dagger(AdaptiveStreamingModule_Dagger adaptiveStreamingModule_Dagger) {
            // A null argument throws NullPointerException immediately rather than at build().
            // Calling a setter again replaces the earlier module, and each setter returns this
            // Builder so calls can be chained.
            this.adaptiveStreamingModule_Dagger = Preconditions.checkNotNull(adaptiveStreamingModule_Dagger);
            return this;
        }

        public Builder mediaEventModule_Dagger(MediaEventModule_Dagger mediaEventModule_Dagger) {
            this.mediaEventModule_Dagger = Preconditions.checkNotNull(mediaEventModule_Dagger);
            return this;
        }

        public Builder aloysiusReporterModule_Dagger(AloysiusReporterModule_Dagger aloysiusReporterModule_Dagger) {
            this.aloysiusReporterModule_Dagger = Preconditions.checkNotNull(aloysiusReporterModule_Dagger);
            return this;
        }

        public Builder qoSModule_Dagger(QoSModule_Dagger qoSModule_Dagger) {
            this.qoSModule_Dagger = Preconditions.checkNotNull(qoSModule_Dagger);
            return this;
        }

        public Builder drmModule_Dagger(DrmModule_Dagger drmModule_Dagger) {
            this.drmModule_Dagger = Preconditions.checkNotNull(drmModule_Dagger);
            return this;
        }

        public Builder downloadModule_Dagger(DownloadModule_Dagger downloadModule_Dagger) {
            this.downloadModule_Dagger = Preconditions.checkNotNull(downloadModule_Dagger);
            return this;
        }

        public Builder mediaModule_Dagger(MediaModule_Dagger mediaModule_Dagger) {
            this.mediaModule_Dagger = Preconditions.checkNotNull(mediaModule_Dagger);
            return this;
        }

        public Builder adEnabledVideoModule_Dagger(AdEnabledVideoModule_Dagger adEnabledVideoModule_Dagger) {
            this.adEnabledVideoModule_Dagger = Preconditions.checkNotNull(adEnabledVideoModule_Dagger);
            return this;
        }

        public Builder contentModule_Dagger(ContentModule_Dagger contentModule_Dagger) {
            this.contentModule_Dagger = Preconditions.checkNotNull(contentModule_Dagger);
            return this;
        }

        public Builder contentCachingModule_Dagger(ContentCachingModule_Dagger contentCachingModule_Dagger) {
            this.contentCachingModule_Dagger = Preconditions.checkNotNull(contentCachingModule_Dagger);
            return this;
        }

        public Builder dashModule_Dagger(DashModule_Dagger dashModule_Dagger) {
            this.dashModule_Dagger = Preconditions.checkNotNull(dashModule_Dagger);
            return this;
        }

        public Builder smoothStreamModule_Dagger(SmoothStreamModule_Dagger smoothStreamModule_Dagger) {
            this.smoothStreamModule_Dagger = Preconditions.checkNotNull(smoothStreamModule_Dagger);
            return this;
        }

        public Builder playerHeuristicsModule_Dagger(PlayerHeuristicsModule_Dagger playerHeuristicsModule_Dagger) {
            this.playerHeuristicsModule_Dagger = Preconditions.checkNotNull(playerHeuristicsModule_Dagger);
            return this;
        }
    }
}
