/*
 * Builds the ad-enabled video presentation factory from nine injected dependencies, each held as a
 * provider. Six of them are resolved with get each time get is called here. The ad-enabled player,
 * the ad plan factory and the volume manager are passed on as providers, so this class never calls
 * get on those three and leaves the timing to the presentation factory. The constructor and create
 * only store the providers, so nothing is looked up before the first get, and every get builds a
 * new presentation factory.
 */
package com.amazon.avod.playback.session;

import android.content.Context;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.framework.volume.VolumeManager;
import java.util.concurrent.ExecutorService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates the {@link AdEnabledVideoPresentationFactory}; the dependencies it asks for as providers are handed over as they are.
 */
public final class AdEnabledVideoPresentationFactory_Factory implements Factory<AdEnabledVideoPresentationFactory> {
  private final Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;
  private final Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider;
  /**
   * Passed on unresolved, as are the ad plan and volume manager providers below.
   */
  private final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider;
  private final Provider<AdPlanFactory> adPlanFactoryProvider;
  private final Provider<VolumeManager> volumeManagerProvider;
  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;
  private final Provider<ExecutorService> executorProvider;
  private final Provider<AdUriProxy> adUriProxyProvider;
  private final Provider<Context> contextProvider;

  /**
   * Stores each provider without a null check or a call to it; a null one among the resolved six
   * surfaces as a NullPointerException only when get runs.
   */
  public AdEnabledVideoPresentationFactory_Factory(Provider<PlaybackSessionFactory> playbackSessionFactoryProvider, Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider, Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider, Provider<AdPlanFactory> adPlanFactoryProvider, Provider<VolumeManager> volumeManagerProvider, Provider<AdvertisingIdCollector> advertisingIdCollectorProvider, Provider<ExecutorService> executorProvider, Provider<AdUriProxy> adUriProxyProvider, Provider<Context> contextProvider) {
    this.playbackSessionFactoryProvider = playbackSessionFactoryProvider;
    this.amazonVideoPlayerFactoryProvider = amazonVideoPlayerFactoryProvider;
    this.adEnabledVideoPlayerProvider = adEnabledVideoPlayerProvider;
    this.adPlanFactoryProvider = adPlanFactoryProvider;
    this.volumeManagerProvider = volumeManagerProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
    this.executorProvider = executorProvider;
    this.adUriProxyProvider = adUriProxyProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AdEnabledVideoPresentationFactory get() {
    // Arguments are evaluated left to right, so the session factory provider is called first and
    // the context provider last; if one throws, the later ones are not called and no presentation
    // factory is made.
    return new AdEnabledVideoPresentationFactory(playbackSessionFactoryProvider.get(), amazonVideoPlayerFactoryProvider.get(), adEnabledVideoPlayerProvider, adPlanFactoryProvider, volumeManagerProvider, advertisingIdCollectorProvider.get(), executorProvider.get(), adUriProxyProvider.get(), contextProvider.get());
  }

  /**
   * Gives the same result as the constructor called with the same nine providers in the same
   * order.
   */
  public static AdEnabledVideoPresentationFactory_Factory create(Provider<PlaybackSessionFactory> playbackSessionFactoryProvider, Provider<AmazonVideoPlayerFactory> amazonVideoPlayerFactoryProvider, Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider, Provider<AdPlanFactory> adPlanFactoryProvider, Provider<VolumeManager> volumeManagerProvider, Provider<AdvertisingIdCollector> advertisingIdCollectorProvider, Provider<ExecutorService> executorProvider, Provider<AdUriProxy> adUriProxyProvider, Provider<Context> contextProvider) {
    return new AdEnabledVideoPresentationFactory_Factory(playbackSessionFactoryProvider, amazonVideoPlayerFactoryProvider, adEnabledVideoPlayerProvider, adPlanFactoryProvider, volumeManagerProvider, advertisingIdCollectorProvider, executorProvider, adUriProxyProvider, contextProvider);
  }
}
