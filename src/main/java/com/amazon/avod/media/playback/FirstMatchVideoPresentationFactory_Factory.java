/*
 * Wires FirstMatchVideoPresentationFactory into Dagger from two providers: one for the Sye factory
 * and one for the set of bound factories. create() and the constructor only store the providers;
 * the providers are queried only when get() runs.
 */
package com.amazon.avod.media.playback;

import com.amazon.avod.playback.sye.SyeVideoPresentationFactory;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger factory for FirstMatchVideoPresentationFactory. Every get() call builds a new instance;
 * the component scopes it.
 */
public final class FirstMatchVideoPresentationFactory_Factory implements Factory<FirstMatchVideoPresentationFactory> {
  private final Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider;

  private final Provider<Set<VideoPresentationFactory>> videoPresentationFactoriesProvider;

  public FirstMatchVideoPresentationFactory_Factory(Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider,
      Provider<Set<VideoPresentationFactory>> videoPresentationFactoriesProvider) {
    this.syeVideoPresentationFactoryProvider = syeVideoPresentationFactoryProvider;
    this.videoPresentationFactoriesProvider = videoPresentationFactoriesProvider;
  }

  @Override
  public FirstMatchVideoPresentationFactory get() {
    // Queries the providers in argument order, Sye first and then the set. A null from either
    // provider reaches the constructor, whose checks throw NullPointerException.
    return new FirstMatchVideoPresentationFactory(syeVideoPresentationFactoryProvider.get(),
        videoPresentationFactoriesProvider.get());
  }

  /**
   * Returns the Factory interface type, so callers depend only on get(). The providers are kept
   * and are not called here.
   */
  public static Factory<FirstMatchVideoPresentationFactory> create(
      Provider<SyeVideoPresentationFactory> syeVideoPresentationFactoryProvider,
      Provider<Set<VideoPresentationFactory>> videoPresentationFactoriesProvider) {
    return new FirstMatchVideoPresentationFactory_Factory(syeVideoPresentationFactoryProvider, videoPresentationFactoriesProvider);
  }
}
