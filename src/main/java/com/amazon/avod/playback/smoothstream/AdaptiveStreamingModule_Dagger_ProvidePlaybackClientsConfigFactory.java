/*
 * Adapts AdaptiveStreamingModule_Dagger's providePlaybackClientsConfig, which takes no inputs, to
 * a Factory<ClientCacheConfig> that holds only the module.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * This factory delegates every get to the module's providePlaybackClientsConfig.
 */
public final class AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory implements Factory<ClientCacheConfig> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(AdaptiveStreamingModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ClientCacheConfig get() {
    // The module is called again on each get, with nothing cached here. A null config fails at
    // once with a NullPointerException rather than reaching an injection site.
    return Preconditions.checkNotNull(module.providePlaybackClientsConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClientCacheConfig> create(AdaptiveStreamingModule_Dagger module) {
    return new AdaptiveStreamingModule_Dagger_ProvidePlaybackClientsConfigFactory(module);
  }

  /**
   * Proxies {@link AdaptiveStreamingModule_Dagger#providePlaybackClientsConfig()}.
   */
  public static ClientCacheConfig proxyProvidePlaybackClientsConfig(AdaptiveStreamingModule_Dagger instance) {
    // Unlike get, this returns the module's value without the null check.
    return instance.providePlaybackClientsConfig();
  }
}
