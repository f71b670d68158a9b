/*
 * Provides the PlayerLifecycleConfig from the module's no-argument providePlayerLifecycleConfig.
 * The path is get() to provideInstance to the proxy method, which calls the module and refuses a
 * null config.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory implements Factory<PlayerLifecycleConfig> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlayerLifecycleConfig get() {
    return provideInstance(module);
  }

  public static PlayerLifecycleConfig provideInstance(MediaModule_Dagger module) {
    return proxyProvidePlayerLifecycleConfig(module);
  }

  public static MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvidePlayerLifecycleConfigFactory(module);
  }

  /**
   * The module is invoked again on each get(); a null return throws NullPointerException with the
   * message below.
   */
  public static PlayerLifecycleConfig proxyProvidePlayerLifecycleConfig(MediaModule_Dagger instance) {
    return Preconditions.checkNotNull(
        instance.providePlayerLifecycleConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
