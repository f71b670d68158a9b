/*
 * Builds a DrmSystemImpl on each get by taking one value from each of six providers and passing
 * them to the constructor in a fixed order. The providers are stored at construction and read only
 * in get, so each result depends on what the providers yield at that moment. Nothing is cached
 * between calls. The static create method does the same as calling the constructor directly.
 */
package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.widevine.WidevineLicensingService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.EventReporterFactory;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * Creates a {@link DrmSystemImpl} for every get.
 */
public final class DrmSystemImpl_Factory implements Factory<DrmSystemImpl> {
  /**
   * There is one provider per DrmSystemImpl constructor argument, declared in the order that get
   * passes their values.
   */
  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;
  private final Provider<EventReporterFactory> eventReporterFactoryProvider;
  private final Provider<ExecutorService> drmExecutorServiceProvider;
  private final Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider;
  private final Provider<WidevineLicensingService> widevineLicensingServiceProvider;
  private final Provider<MediaProfiler> mediaProfilerProvider;

  public DrmSystemImpl_Factory(Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<EventReporterFactory> eventReporterFactoryProvider,
      Provider<ExecutorService> drmExecutorServiceProvider,
      Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider,
      Provider<WidevineLicensingService> widevineLicensingServiceProvider,
      Provider<MediaProfiler> mediaProfilerProvider) {
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
    this.drmExecutorServiceProvider = drmExecutorServiceProvider;
    this.playReadyLicensingServiceProvider = playReadyLicensingServiceProvider;
    this.widevineLicensingServiceProvider = widevineLicensingServiceProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
  }

  @Override
  public DrmSystemImpl get() {
    // Each call asks every provider once, from left to right, and then builds a new DrmSystemImpl.
    // An exception from any provider ends the call before anything is constructed.
    return new DrmSystemImpl(rendererSchemeControllerProvider.get(), eventReporterFactoryProvider.get(), drmExecutorServiceProvider.get(), playReadyLicensingServiceProvider.get(), widevineLicensingServiceProvider.get(), mediaProfilerProvider.get());
  }

  public static DrmSystemImpl_Factory create(Provider<RendererSchemeController> rendererSchemeControllerProvider,
      Provider<EventReporterFactory> eventReporterFactoryProvider,
      Provider<ExecutorService> drmExecutorServiceProvider,
      Provider<PlayReadyLicensingService> playReadyLicensingServiceProvider,
      Provider<WidevineLicensingService> widevineLicensingServiceProvider,
      Provider<MediaProfiler> mediaProfilerProvider) {
    // The providers are passed through unchanged. Neither this method nor the constructor checks
    // them for null, so a null provider only fails when get calls it.
    return new DrmSystemImpl_Factory(rendererSchemeControllerProvider, eventReporterFactoryProvider, drmExecutorServiceProvider, playReadyLicensingServiceProvider, widevineLicensingServiceProvider, mediaProfilerProvider);
  }
}
