/*
 * Dagger factory that yields client stream preferences by calling the module's provider method on
 * every get, which throws a NullPointerException if that method returns null. create wraps a given
 * module, and the static proxy calls the provider directly without the null check.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.config.ClientStreamPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory implements Factory<ClientStreamPreferences> {
  private final AdaptiveStreamingModule_Dagger module;

  public AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory(AdaptiveStreamingModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ClientStreamPreferences get() {
    // The module method has no scope, so each get calls getInstance again instead of caching the
    // first result.
    return Preconditions.checkNotNull(module.provideClientStreamPreferences(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ClientStreamPreferences> create(AdaptiveStreamingModule_Dagger module) {
    return new AdaptiveStreamingModule_Dagger_ProvideClientStreamPreferencesFactory(module);
  }

  /**
   * Proxies {@link AdaptiveStreamingModule_Dagger#provideClientStreamPreferences()}.
   */
  public static ClientStreamPreferences proxyProvideClientStreamPreferences(AdaptiveStreamingModule_Dagger instance) {
    return instance.provideClientStreamPreferences();
  }
}
