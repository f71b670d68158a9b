/*
 * Lets Dagger build DefaultHeuristicsConfigurationSynchronizer from an EventReporterFactory. Each
 * get() resolves the provider and builds a new synchronizer from the result. create() wraps a
 * provider in a new factory, and newDefaultHeuristicsConfigurationSynchronizer takes a factory
 * that is already resolved and skips the provider.
 */
package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class DefaultHeuristicsConfigurationSynchronizer_Factory implements Factory<DefaultHeuristicsConfigurationSynchronizer> {
  /**
   * Kept as a Provider rather than a value, so the EventReporterFactory is looked up on each get()
   * and not when this factory is built.
   */
  private final Provider<EventReporterFactory> eventReporterFactoryProvider;

  public DefaultHeuristicsConfigurationSynchronizer_Factory(Provider<EventReporterFactory> eventReporterFactoryProvider) {
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public DefaultHeuristicsConfigurationSynchronizer get() {
    return provideInstance(eventReporterFactoryProvider);
  }

  public static DefaultHeuristicsConfigurationSynchronizer provideInstance(Provider<EventReporterFactory> eventReporterFactoryProvider) {
    return new DefaultHeuristicsConfigurationSynchronizer(eventReporterFactoryProvider.get());
  }

  public static DefaultHeuristicsConfigurationSynchronizer_Factory create(Provider<EventReporterFactory> eventReporterFactoryProvider) {
    return new DefaultHeuristicsConfigurationSynchronizer_Factory(eventReporterFactoryProvider);
  }

  public static DefaultHeuristicsConfigurationSynchronizer newDefaultHeuristicsConfigurationSynchronizer(EventReporterFactory eventReporterFactory) {
    return new DefaultHeuristicsConfigurationSynchronizer(eventReporterFactory);
  }
}
