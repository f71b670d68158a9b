/*
 * Lets the injection framework build the download manager factory. The factory holds one provider
 * per constructor argument and, on each get(), reads both afresh and builds a new
 * QoSEventManagerFactory.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link QoSEventManagerFactory} for every get.
 */
public final class QoSEventManagerFactory_Factory implements Factory<QoSEventManagerFactory> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;

  public QoSEventManagerFactory_Factory(Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    this.sharedContextProvider = sharedContextProvider;
    this.reporterFactoryProvider = reporterFactoryProvider;
  }

  @Override
  public QoSEventManagerFactory get() {
    // The shared context comes first here, the reverse of the streaming reporter's constructor.
    // The constructor null-checks both.
    return new QoSEventManagerFactory(sharedContextProvider.get(), reporterFactoryProvider.get());
  }

  public static QoSEventManagerFactory_Factory create(Provider<MediaSystemSharedContext> sharedContextProvider,
      Provider<QosEventReporterFactory> reporterFactoryProvider) {
    // Returns a new factory on each call.
    return new QoSEventManagerFactory_Factory(sharedContextProvider, reporterFactoryProvider);
  }
}
