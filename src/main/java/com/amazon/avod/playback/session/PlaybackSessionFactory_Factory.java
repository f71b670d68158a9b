/*
 * Builds the playback session factory from fifteen injected dependencies, each held as a provider.
 * Eleven are resolved with get on every get call here. The event reporter, URL fetcher, ad plan
 * factory and media event reporters factory are passed on as providers, so this class never calls
 * get on those four and leaves when, or whether, to do so to the session factory. The constructor
 * and create only store the providers. Each get builds a new session factory; whether the resolved
 * dependencies are shared between them depends on what the providers return.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates the {@link PlaybackSessionFactory}; the dependencies the factory asks for as providers are handed over as they are.
 */
public final class PlaybackSessionFactory_Factory implements Factory<PlaybackSessionFactory> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;
  private final Provider<ContentSessionFactory> contentSessionFactoryProvider;
  private final Provider<MediaProfiler> profilerProvider;
  private final Provider<BaseDrmSystem> drmSystemProvider;
  private final Provider<VideoCacheManager> videoCacheManagerProvider;
  private final Provider<DownloadService> downloadServiceProvider;
  /**
   * Passed on unresolved, like the URL fetcher, ad plan factory and media event reporters factory
   * providers.
   */
  private final Provider<SmoothStreamingVideoPresentationEventReporter> videoPresentationEventReporterProvider;
  private final Provider<ContentUrlFetcher> urlFetcherProvider;
  private final Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider;
  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;
  private final Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider;
  /**
   * As in the ad-enabled presentation factory's wiring, this provider is passed on without being
   * resolved.
   */
  private final Provider<AdPlanFactory> adPlanFactoryProvider;
  /**
   * Unlike the ad plan factory provider, this one is resolved at each get.
   */
  private final Provider<AdUriProxy> adUriProxyProvider;
  /**
   * A provider of a factory that is passed on unresolved, so no reporters factory is obtained
   * here.
   */
  private final Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider;
  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  /**
   * Stores all fifteen providers without calling or null-checking any; a null one among the eleven
   * resolved fails with a NullPointerException only when get runs, while a null one among the four
   * passed on is handed over as null.
   */
  public PlaybackSessionFactory_Factory(Provider<MediaSystemSharedContext> sharedContextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<MediaProfiler> profilerProvider, Provider<BaseDrmSystem> drmSystemProvider, Provider<VideoCacheManager> videoCacheManagerProvider, Provider<DownloadService> downloadServiceProvider, Provider<SmoothStreamingVideoPresentationEventReporter> videoPresentationEventReporterProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider, Provider<AdPlanFactory> adPlanFactoryProvider, Provider<AdUriProxy> adUriProxyProvider, Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.contentSessionFactoryProvider = contentSessionFactoryProvider;
    this.profilerProvider = profilerProvider;
    this.drmSystemProvider = drmSystemProvider;
    this.videoCacheManagerProvider = videoCacheManagerProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.videoPresentationEventReporterProvider = videoPresentationEventReporterProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.playbackEvaluatorProvider = playbackEvaluatorProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.playerLifecycleWorkflowProvider = playerLifecycleWorkflowProvider;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.playbackMediaEventReportersFactoryProvider = playbackMediaEventReportersFactoryProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public PlaybackSessionFactory get() {
    // The eleven get calls run left to right in argument order, the shared context first and the
    // QOS service last; if one throws, the providers after it are not called and no session
    // factory is made. Example: a failing DRM system provider stops the build after the context,
    // content session factory and profiler providers have been called.
    return new PlaybackSessionFactory(sharedContextProvider.get(), contentSessionFactoryProvider.get(), profilerProvider.get(), drmSystemProvider.get(), videoCacheManagerProvider.get(), downloadServiceProvider.get(), videoPresentationEventReporterProvider, urlFetcherProvider, playbackEvaluatorProvider.get(), rendererSchemeControllerProvider.get(), playerLifecycleWorkflowProvider.get(), adPlanFactoryProvider, adUriProxyProvider.get(), playbackMediaEventReportersFactoryProvider, qosCommunicationServiceProvider.get());
  }

  /**
   * Same result as the constructor called with the same fifteen providers in the same order; it
   * holds no cache, so each call makes a new wrapper.
   */
  public static PlaybackSessionFactory_Factory create(Provider<MediaSystemSharedContext> sharedContextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<MediaProfiler> profilerProvider, Provider<BaseDrmSystem> drmSystemProvider, Provider<VideoCacheManager> videoCacheManagerProvider, Provider<DownloadService> downloadServiceProvider, Provider<SmoothStreamingVideoPresentationEventReporter> videoPresentationEventReporterProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<PlaybackSupportEvaluator> playbackEvaluatorProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<PlayerLifecycleWorkflow> playerLifecycleWorkflowProvider, Provider<AdPlanFactory> adPlanFactoryProvider, Provider<AdUriProxy> adUriProxyProvider, Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider, Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    return new PlaybackSessionFactory_Factory(sharedContextProvider, contentSessionFactoryProvider, profilerProvider, drmSystemProvider, videoCacheManagerProvider, downloadServiceProvider, videoPresentationEventReporterProvider, urlFetcherProvider, playbackEvaluatorProvider, rendererSchemeControllerProvider, playerLifecycleWorkflowProvider, adPlanFactoryProvider, adUriProxyProvider, playbackMediaEventReportersFactoryProvider, qosCommunicationServiceProvider);
  }
}
