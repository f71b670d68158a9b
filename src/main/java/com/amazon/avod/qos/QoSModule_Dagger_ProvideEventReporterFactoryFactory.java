/*
 * Binds the EventReporterFactory interface to the QoS reporter factory. Get takes an instance from
 * the injected provider and hands it to the module method, which returns the same object typed as
 * the interface; it throws NullPointerException if that is null. The class stores only the module
 * and the provider, so any reuse or scoping comes from the provider. Create and the constructor
 * build equivalent instances.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This factory delegates every get to the module's provideEventReporterFactory.
 */
public final class QoSModule_Dagger_ProvideEventReporterFactoryFactory implements Factory<EventReporterFactory> {
  private final QoSModule_Dagger module;
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public QoSModule_Dagger_ProvideEventReporterFactoryFactory(QoSModule_Dagger module, Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.module = module;
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public EventReporterFactory get() {
    // The provider's get runs before the module call, so any exception from building the QoS
    // reporter factory surfaces from this get.
    return Preconditions.checkNotNull(module.provideEventReporterFactory(reporterFactoryProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<EventReporterFactory> create(QoSModule_Dagger module, Provider<QosEventReporterFactory> reporterFactoryProvider) {
    return new QoSModule_Dagger_ProvideEventReporterFactoryFactory(module, reporterFactoryProvider);
  }

  /**
   * Proxies {@link QoSModule_Dagger#provideEventReporterFactory(QosEventReporterFactory)}.
   */
  public static EventReporterFactory proxyProvideEventReporterFactory(QoSModule_Dagger instance, QosEventReporterFactory reporterFactory) {
    return instance.provideEventReporterFactory(reporterFactory);
  }
}
