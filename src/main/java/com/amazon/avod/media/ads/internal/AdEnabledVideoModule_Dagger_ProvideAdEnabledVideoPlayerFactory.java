/*
 * Supplies an AdEnabledVideoPlayer by calling the module's provider method on every get. A null
 * result is rejected with a NullPointerException that carries the given message.
 */
package com.amazon.avod.media.ads.internal;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory implements Factory<AdEnabledVideoPlayer> {
  private final AdEnabledVideoModule_Dagger module;

  /**
   * Keeps the module whose provideAdEnabledVideoPlayer each get invokes.
   */
  public AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(AdEnabledVideoModule_Dagger module) {
    this.module = module;
  }

  @Override
  public AdEnabledVideoPlayer get() {
    return Preconditions.checkNotNull(module.provideAdEnabledVideoPlayer(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory create(AdEnabledVideoModule_Dagger module) {
    return new AdEnabledVideoModule_Dagger_ProvideAdEnabledVideoPlayerFactory(module);
  }
}
