/*
 * Dagger factory that exposes the heuristics configuration synchronizer as a MediaComponent. get()
 * fetches a DefaultHeuristicsConfigurationSynchronizer from its provider, hands it to the module's
 * method and returns that method's result. The static methods let generated components do the same
 * from a provider or from an instance already in hand.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaComponent;
import com.amazon.avod.media.service.playbackoptimizationservice.DefaultHeuristicsConfigurationSynchronizer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory implements Factory<MediaComponent> {
  private final MediaModule_Dagger module;

  private final Provider<DefaultHeuristicsConfigurationSynchronizer> heuristicsConfigurationSynchronizerProvider;

  public MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(MediaModule_Dagger module, Provider<DefaultHeuristicsConfigurationSynchronizer> heuristicsConfigurationSynchronizerProvider) {
    this.module = module;
    this.heuristicsConfigurationSynchronizerProvider = heuristicsConfigurationSynchronizerProvider;
  }

  @Override
  public MediaComponent get() {
    return provideInstance(module, heuristicsConfigurationSynchronizerProvider);
  }

  public static MediaComponent provideInstance(MediaModule_Dagger module, Provider<DefaultHeuristicsConfigurationSynchronizer> heuristicsConfigurationSynchronizerProvider) {
    // The provider is asked anew on each call; whether the same synchronizer comes back depends on
    // the provider's scoping.
    return proxyGetHeuristicsConfigurationSynchronizerAsMediaComponent(module, heuristicsConfigurationSynchronizerProvider.get());
  }

  public static MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory create(MediaModule_Dagger module, Provider<DefaultHeuristicsConfigurationSynchronizer> heuristicsConfigurationSynchronizerProvider) {
    return new MediaModule_Dagger_GetHeuristicsConfigurationSynchronizerAsMediaComponentFactory(module, heuristicsConfigurationSynchronizerProvider);
  }

  public static MediaComponent proxyGetHeuristicsConfigurationSynchronizerAsMediaComponent(MediaModule_Dagger instance, DefaultHeuristicsConfigurationSynchronizer heuristicsConfigurationSynchronizer) {
    // If the module method returns null, a NullPointerException with this message is thrown, so
    // null never enters the graph.
    return Preconditions.checkNotNull(
        instance.getHeuristicsConfigurationSynchronizerAsMediaComponent(heuristicsConfigurationSynchronizer), "Cannot return null from a non-@Nullable @Provides method");
  }
}
