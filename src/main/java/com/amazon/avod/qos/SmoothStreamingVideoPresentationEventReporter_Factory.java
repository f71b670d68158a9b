/*
 * Lets the injection framework build the streaming-session reporter. The factory holds one
 * provider per constructor argument, and each get() pulls a fresh value from both and constructs a
 * new reporter, so no reporter is shared between calls.
 */
package com.amazon.avod.qos;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link SmoothStreamingVideoPresentationEventReporter} for every get.
 */
public final class SmoothStreamingVideoPresentationEventReporter_Factory implements Factory<SmoothStreamingVideoPresentationEventReporter> {
  private final Provider<QosEventReporterFactory> reporterFactoryProvider;
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public SmoothStreamingVideoPresentationEventReporter_Factory(Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.reporterFactoryProvider = reporterFactoryProvider;
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public SmoothStreamingVideoPresentationEventReporter get() {
    // Providers are asked in constructor order: the reporter factory first, then the shared
    // context. The reporter rejects a null from either.
    return new SmoothStreamingVideoPresentationEventReporter(reporterFactoryProvider.get(), sharedContextProvider.get());
  }

  /**
   * Returns a new factory that wraps the given providers.
   */
  public static SmoothStreamingVideoPresentationEventReporter_Factory create(Provider<QosEventReporterFactory> reporterFactoryProvider,
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new SmoothStreamingVideoPresentationEventReporter_Factory(reporterFactoryProvider, sharedContextProvider);
  }
}
