/*
 * Provides the top-level VideoPresentationFactory by passing a FirstMatchVideoPresentationFactory
 * to the module's provideVideoPresentationFactory. get() delegates to provideInstance, which
 * obtains the FirstMatch factory from its provider, and the proxy method calls the module and
 * requires a non-null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.FirstMatchVideoPresentationFactory;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideVideoPresentationFactoryFactory implements Factory<VideoPresentationFactory> {
  private final MediaModule_Dagger module;

  private final Provider<FirstMatchVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<FirstMatchVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    return provideInstance(module, factoryProvider);
  }

  public static VideoPresentationFactory provideInstance(MediaModule_Dagger module, Provider<FirstMatchVideoPresentationFactory> factoryProvider) {
    // Calls factoryProvider.get() on each invocation, so building the FirstMatch factory and
    // pulling its providers happen here whenever that provider constructs a new one.
    return proxyProvideVideoPresentationFactory(module, factoryProvider.get());
  }

  public static MediaModule_Dagger_ProvideVideoPresentationFactoryFactory create(MediaModule_Dagger module, Provider<FirstMatchVideoPresentationFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvideVideoPresentationFactoryFactory(module, factoryProvider);
  }

  public static VideoPresentationFactory proxyProvideVideoPresentationFactory(MediaModule_Dagger instance, FirstMatchVideoPresentationFactory factory) {
    // Throws NullPointerException with the message below if provideVideoPresentationFactory
    // returns null.
    return Preconditions.checkNotNull(
        instance.provideVideoPresentationFactory(factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
