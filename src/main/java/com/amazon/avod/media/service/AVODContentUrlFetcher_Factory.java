/*
 * Dagger factory that builds a new AVODContentUrlFetcher on each get() by pulling the profiler,
 * support evaluator and advertising id collector from their providers. Because it goes through the
 * public constructor, each call also creates a fresh service client.
 */
package com.amazon.avod.media.service;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AVODContentUrlFetcher_Factory implements Factory<AVODContentUrlFetcher> {
  private final Provider<MediaProfiler> mediaProfilerProvider;

  private final Provider<PlaybackSupportEvaluator> supportEvaluatorProvider;

  private final Provider<AdvertisingIdCollector> advertisingIdCollectorProvider;

  public AVODContentUrlFetcher_Factory(
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.supportEvaluatorProvider = supportEvaluatorProvider;
    this.advertisingIdCollectorProvider = advertisingIdCollectorProvider;
  }

  @Override
  public AVODContentUrlFetcher get() {
    // Providers are queried at get() time, not at construction, so each instance receives whatever
    // its providers return at that moment.
    return new AVODContentUrlFetcher(
        mediaProfilerProvider.get(),
        supportEvaluatorProvider.get(),
        advertisingIdCollectorProvider.get());
  }

  /**
   * Static entry point that wraps the three providers; it behaves the same as calling the
   * constructor.
   */
  public static Factory<AVODContentUrlFetcher> create(
      Provider<MediaProfiler> mediaProfilerProvider,
      Provider<PlaybackSupportEvaluator> supportEvaluatorProvider,
      Provider<AdvertisingIdCollector> advertisingIdCollectorProvider) {
    return new AVODContentUrlFetcher_Factory(mediaProfilerProvider, supportEvaluatorProvider, advertisingIdCollectorProvider);
  }
}
