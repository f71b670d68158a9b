/*
 * Dagger factory that builds a SyeAloysiusReporters.Factory from six providers. The providers are
 * stored at construction and resolved only when get is called. Each get therefore returns a new
 * factory holding the queue, dispatcher, producer set, bootstrap loader and context current at
 * that moment.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.content.Context;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;

import dagger.internal.Factory;

import java.util.Set;

import javax.inject.Provider;

public final class SyeAloysiusReporters_Factory_Factory implements Factory<SyeAloysiusReporters.Factory> {
  /**
   * One provider is kept per constructor argument of SyeAloysiusReporters.Factory, in the same
   * order as that constructor takes them.
   */
  private final Provider<MediaEventQueue> eventQueueProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  private final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider;

  private final Provider<Set<MediaEventProducer>> producersProvider;

  private final Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider;

  private final Provider<Context> contextProvider;

  public SyeAloysiusReporters_Factory_Factory(
      Provider<MediaEventQueue> eventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
      Provider<Set<MediaEventProducer>> producersProvider,
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<Context> contextProvider) {
    this.eventQueueProvider = eventQueueProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.periodicSchedulerProvider = periodicSchedulerProvider;
    this.producersProvider = producersProvider;
    this.aloysiusBootstrapLoaderProvider = aloysiusBootstrapLoaderProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public SyeAloysiusReporters.Factory get() {
    // Every provider except the scheduler one is resolved here; the scheduler provider itself is
    // passed on, so a scheduler is only obtained later, once for each create call on the built
    // factory.
    return new SyeAloysiusReporters.Factory(
        eventQueueProvider.get(),
        mediaEventDispatcherProvider.get(),
        periodicSchedulerProvider,
        producersProvider.get(),
        aloysiusBootstrapLoaderProvider.get(),
        contextProvider.get());
  }

  /**
   * Static entry point that only wraps the providers in a new factory; nothing is resolved until
   * get is called.
   */
  public static Factory<SyeAloysiusReporters.Factory> create(
      Provider<MediaEventQueue> eventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
      Provider<Set<MediaEventProducer>> producersProvider,
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<Context> contextProvider) {
    return new SyeAloysiusReporters_Factory_Factory(
        eventQueueProvider, mediaEventDispatcherProvider, periodicSchedulerProvider, producersProvider, aloysiusBootstrapLoaderProvider, contextProvider);
  }
}
