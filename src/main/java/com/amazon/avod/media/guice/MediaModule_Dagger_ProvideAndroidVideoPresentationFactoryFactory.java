/*
 * Supplies a VideoPresentationFactory from the module's provideAndroidVideoPresentationFactory,
 * fed with an AndroidVideoPresentationFactory. The path is get() to provideInstance, which reads
 * the provider once per call, then to the proxy method, which invokes the module and refuses a
 * null return.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory implements Factory<VideoPresentationFactory> {
  private final MediaModule_Dagger module;

  private final Provider<AndroidVideoPresentationFactory> factoryProvider;

  public MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(MediaModule_Dagger module, Provider<AndroidVideoPresentationFactory> factoryProvider) {
    this.module = module;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public VideoPresentationFactory get() {
    return provideInstance(module, factoryProvider);
  }

  /**
   * Called on every get(); factoryProvider.get() runs each time, and this class caches nothing
   * between calls.
   */
  public static VideoPresentationFactory provideInstance(MediaModule_Dagger module, Provider<AndroidVideoPresentationFactory> factoryProvider) {
    return proxyProvideAndroidVideoPresentationFactory(module, factoryProvider.get());
  }

  public static MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory create(MediaModule_Dagger module, Provider<AndroidVideoPresentationFactory> factoryProvider) {
    return new MediaModule_Dagger_ProvideAndroidVideoPresentationFactoryFactory(module, factoryProvider);
  }

  /**
   * A null from the module method becomes a NullPointerException carrying the message below
   * instead of reaching the injection site.
   */
  public static VideoPresentationFactory proxyProvideAndroidVideoPresentationFactory(MediaModule_Dagger instance, AndroidVideoPresentationFactory factory) {
    return Preconditions.checkNotNull(
        instance.provideAndroidVideoPresentationFactory(factory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
