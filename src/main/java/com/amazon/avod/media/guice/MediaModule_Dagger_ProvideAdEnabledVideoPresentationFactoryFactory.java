/*
 * Supplies the VideoPresentationFactory binding that MediaModule_Dagger builds from an
 * AdEnabledVideoPresentationFactory. get() hands off to the static provideInstance, which pulls
 * one AdEnabledVideoPresentationFactory from factoryProvider and passes it to the module through
 * the proxy method, where a null result is rejected.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory implements Factory<VideoPresentationFactory> {
  private final MediaModule_Dagger module;

  private final Provider<AdEnabledVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<AdEnabledVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    return provideInstance(module, factoryProvider);
  }

  /**
   * Static, so it needs no factory instance; each call asks factoryProvider again and this class
   * keeps no earlier result.
   */
  public static VideoPresentationFactory provideInstance(MediaModule_Dagger module, Provider<AdEnabledVideoPresentationFactory> factoryProvider) {
    return proxyProvideAdEnabledVideoPresentationFactory(module, factoryProvider.get());
  }

  public static MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory create(MediaModule_Dagger module, Provider<AdEnabledVideoPresentationFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvideAdEnabledVideoPresentationFactoryFactory(module, factoryProvider);
  }

  /**
   * Dagger's checkNotNull throws NullPointerException with the given message when the module
   * method returns null, so callers never receive null.
   */
  public static VideoPresentationFactory proxyProvideAdEnabledVideoPresentationFactory(MediaModule_Dagger instance, AdEnabledVideoPresentationFactory factory) {
    return Preconditions.checkNotNull(
        instance.provideAdEnabledVideoPresentationFactory(factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
