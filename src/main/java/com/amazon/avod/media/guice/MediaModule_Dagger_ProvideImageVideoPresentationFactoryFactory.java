/*
 * Supplies a VideoPresentationFactory from the module's provideImageVideoPresentationFactory,
 * given an ImageVideoPresentationFactory. The static provideInstance reads the image factory from
 * the provider on each get(), and the proxy method hands it to the module and refuses a null
 * result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.image.ImageVideoPresentationFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory implements Factory<VideoPresentationFactory> {
  private final MediaModule_Dagger module;

  private final Provider<ImageVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<ImageVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    return provideInstance(module, factoryProvider);
  }

  /**
   * Runs both factoryProvider.get() and the module call every time; nothing is remembered between
   * get() calls.
   */
  public static VideoPresentationFactory provideInstance(MediaModule_Dagger module, Provider<ImageVideoPresentationFactory> factoryProvider) {
    return proxyProvideImageVideoPresentationFactory(module, factoryProvider.get());
  }

  public static MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory create(MediaModule_Dagger module, Provider<ImageVideoPresentationFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvideImageVideoPresentationFactoryFactory(module, factoryProvider);
  }

  /**
   * A null return from the module method is turned into a NullPointerException carrying the
   * message below.
   */
  public static VideoPresentationFactory proxyProvideImageVideoPresentationFactory(MediaModule_Dagger instance, ImageVideoPresentationFactory factory) {
    return Preconditions.checkNotNull(
        instance.provideImageVideoPresentationFactory(factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
