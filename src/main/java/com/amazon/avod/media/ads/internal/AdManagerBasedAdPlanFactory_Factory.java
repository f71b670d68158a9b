/*
 * Dagger factory for AdManagerBasedAdPlanFactory, holding one Provider per argument of its
 * injected constructor. create only stores the providers; each get call resolves them all and
 * builds a new instance, so nothing is cached here.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

// CHECKSTYLE:OFF Generated code
public final class AdManagerBasedAdPlanFactory_Factory implements Factory<AdManagerBasedAdPlanFactory> {
  /**
   * The providers are invoked only inside get, once per call each.
   */
  private final Provider<MediaSystemSharedContext> sharedContextProvider;
  private final Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider;
  private final Provider<AdUriProxy> adUriProxyProvider;
  private final Provider<DownloadService> downloadServiceProvider;
  private final Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider;
  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;
  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public AdManagerBasedAdPlanFactory_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.videoPresentationFactoryProvider = videoPresentationFactoryProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.playbackSupportEvaluatorProvider = playbackSupportEvaluatorProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
  }

  @Override
  public AdManagerBasedAdPlanFactory get() {
    // Arguments are passed in the injected constructor's order; each call creates a new inner
    // factory, cookie store and service client, since that constructor builds them.
    return new AdManagerBasedAdPlanFactory(sharedContextProvider.get(), videoPresentationFactoryProvider.get(), adUriProxyProvider.get(), downloadServiceProvider.get(), playbackSupportEvaluatorProvider.get(), qosCommunicationServiceProvider.get(), advertisingIdCollectorProvider.get());
  }

  /**
   * No provider is invoked here; resolution is deferred until get is called on the returned
   * factory.
   */
  public static Factory<AdManagerBasedAdPlanFactory> create(
      Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<FirstMatchVideoPresentationFactory> videoPresentationFactoryProvider,
      Provider<AdUriProxy> adUriProxyProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<PlaybackSupportEvaluator> playbackSupportEvaluatorProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    return new AdManagerBasedAdPlanFactory_Factory(sharedContextProvider, videoPresentationFactoryProvider, adUriProxyProvider, downloadServiceProvider, playbackSupportEvaluatorProvider, qosCommunicationServiceProvider, advertisingIdCollectorProvider);
  }
}
// CHECKSTYLE:ON
