/*
 * Lets the dependency injection framework build SyeVideoPresentationFactory from three providers.
 * Each get() call reads every provider again and goes through the injected three-argument
 * constructor, so the other dependencies still come from singletons.
 */
package com.amazon.avod.playback.sye;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.reporting.aloysius.SyeAloysiusReporters;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SyeVideoPresentationFactory_Factory implements Factory<SyeVideoPresentationFactory> {
  private final Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<EventReporterFactory> qosReporterFactoryProvider;

  public SyeVideoPresentationFactory_Factory(
      Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider,
      Provider<Context> contextProvider,
      Provider<EventReporterFactory> qosReporterFactoryProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.contextProvider = contextProvider;
    this.qosReporterFactoryProvider = qosReporterFactoryProvider;
  }

  /**
   * Returns a new factory on every call; nothing is cached here.
   */
  @Override
  public SyeVideoPresentationFactory get() {
    return new SyeVideoPresentationFactory(reporterFactoryProvider.get(), contextProvider.get(), qosReporterFactoryProvider.get());
  }

  /**
   * Wraps the three providers in a new instance without reading them yet.
   */
  public static Factory<SyeVideoPresentationFactory> create(
      Provider<SyeAloysiusReporters.Factory> reporterFactoryProvider,
      Provider<Context> contextProvider,
      Provider<EventReporterFactory> qosReporterFactoryProvider) {
    return new SyeVideoPresentationFactory_Factory(reporterFactoryProvider, contextProvider, qosReporterFactoryProvider);
  }
}
