/*
 * Dagger factory that yields the module's ad-ID collector. get throws a NullPointerException if
 * the module method returns null, create builds one factory per module instance, and the static
 * proxy calls the module method directly without that null check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.ads.AdvertisingIdCollector;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory implements Factory<AdvertisingIdCollector> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(AdaptiveStreamingModule_Dagger module) {
    this.module = module;
  }

  @Override
  public AdvertisingIdCollector get() {
    // Because the module checks its collector at construction, this check only fails if
    // provideAdIdProvider is changed to return something else.
    return Preconditions.checkNotNull(module.provideAdIdProvider(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<AdvertisingIdCollector> create(AdaptiveStreamingModule_Dagger module) {
    return new AdaptiveStreamingModule_Dagger_ProvideAdIdProviderFactory(module);
  }

  /**
   * Proxies {@link AdaptiveStreamingModule_Dagger#provideAdIdProvider()}.
   */
  public static AdvertisingIdCollector proxyProvideAdIdProvider(AdaptiveStreamingModule_Dagger instance) {
    return instance.provideAdIdProvider();
  }
}
