/*
 * Each get yields a distinct reporter, using the reporter factory the injected provider returns at
 * that moment. Each new reporter still needs initialize before its getters return anything but
 * null. Create is a static shorthand for the constructor.
 */
package com.amazon.avod.qos;

import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link SimpleVideoPresentationEventReporter} for every get.
 */
public final class SimpleVideoPresentationEventReporter_Factory implements Factory<SimpleVideoPresentationEventReporter> {
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public SimpleVideoPresentationEventReporter_Factory(Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public SimpleVideoPresentationEventReporter get() {
    // The provider is read on every call rather than once at construction.
    return new SimpleVideoPresentationEventReporter(reporterFactoryProvider.get());
  }

  public static SimpleVideoPresentationEventReporter_Factory create(Provider<QosEventReporterFactory> reporterFactoryProvider) {
    return new SimpleVideoPresentationEventReporter_Factory(reporterFactoryProvider);
  }
}
