/*
 * Yields the ConfigurablePlaybackSupportEvaluator that the module's
 * provideConfigurablePlaybackSupportEvaluator makes from a RendererSchemeController. get()
 * delegates to the static provideInstance, which draws the controller from its provider and
 * forwards it, through the proxy method, to the module, whose result must not be null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.ConfigurablePlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory implements Factory<ConfigurablePlaybackSupportEvaluator> {
  private final MediaModule_Dagger module;

  /**
   * Read only inside provideInstance, once per get() call.
   */
  private final Provider<RendererSchemeController> schemeControllerProvider;

  public MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(MediaModule_Dagger module, Provider<RendererSchemeController> schemeControllerProvider) {
    this.module = module;
    this.schemeControllerProvider = schemeControllerProvider;
  }

  @Override
  public ConfigurablePlaybackSupportEvaluator get() {
    return provideInstance(module, schemeControllerProvider);
  }

  /**
   * Does no caching, so two get() calls mean two provider lookups and two module calls.
   */
  public static ConfigurablePlaybackSupportEvaluator provideInstance(MediaModule_Dagger module, Provider<RendererSchemeController> schemeControllerProvider) {
    return proxyProvideConfigurablePlaybackSupportEvaluator(module, schemeControllerProvider.get());
  }

  public static MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory create(MediaModule_Dagger module, Provider<RendererSchemeController> schemeControllerProvider) {
    return new MediaModule_Dagger_ProvideConfigurablePlaybackSupportEvaluatorFactory(module, schemeControllerProvider);
  }

  /**
   * Dagger's checkNotNull turns a null module result into a NullPointerException carrying the
   * message below.
   */
  public static ConfigurablePlaybackSupportEvaluator proxyProvideConfigurablePlaybackSupportEvaluator(MediaModule_Dagger instance, RendererSchemeController schemeController) {
    return Preconditions.checkNotNull(
        instance.provideConfigurablePlaybackSupportEvaluator(schemeController), "Cannot return null from a non-@Nullable @Provides method");
  }
}
