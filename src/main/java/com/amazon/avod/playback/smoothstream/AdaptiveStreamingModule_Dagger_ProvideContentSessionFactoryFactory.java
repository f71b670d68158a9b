/*
 * Adapts AdaptiveStreamingModule_Dagger's provideContentSessionFactory to a
 * Factory<ContentSessionFactory>. Each get first asks the injected provider for a
 * CompositeContentSessionFactory, then hands it to the module method. The static create builds an
 * instance from a module and a provider. The proxy method calls the module directly with a
 * composite factory the caller already holds.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.content.CompositeContentSessionFactory;
import com.amazon.avod.content.ContentSessionFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This factory delegates every get to the module's provideContentSessionFactory.
 */
public final class AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory implements Factory<ContentSessionFactory> {
  private final AdaptiveStreamingModule_Dagger module;
  private final Provider<CompositeContentSessionFactory> sessionFactoryProvider;

  public AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(AdaptiveStreamingModule_Dagger module, Provider<CompositeContentSessionFactory> sessionFactoryProvider) {
    this.module = module;
    this.sessionFactoryProvider = sessionFactoryProvider;
  }

  @Override
  public ContentSessionFactory get() {
    // The provider is asked again on every call, so whether the composite factory is shared
    // depends on that provider's scoping. A null from the module turns into a NullPointerException
    // carrying this message.
    return Preconditions.checkNotNull(module.provideContentSessionFactory(sessionFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ContentSessionFactory> create(AdaptiveStreamingModule_Dagger module, Provider<CompositeContentSessionFactory> sessionFactoryProvider) {
    return new AdaptiveStreamingModule_Dagger_ProvideContentSessionFactoryFactory(module, sessionFactoryProvider);
  }

  /**
   * Proxies {@link AdaptiveStreamingModule_Dagger#provideContentSessionFactory(CompositeContentSessionFactory)}.
   */
  public static ContentSessionFactory proxyProvideContentSessionFactory(AdaptiveStreamingModule_Dagger instance, CompositeContentSessionFactory sessionFactory) {
    return instance.provideContentSessionFactory(sessionFactory);
  }
}
