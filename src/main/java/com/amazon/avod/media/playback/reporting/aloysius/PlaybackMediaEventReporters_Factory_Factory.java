/*
 * Dagger factory that builds PlaybackMediaEventReporters.Factory from injected providers. get
 * resolves five of the providers when it is called and passes the instances to the injectable
 * constructor. The scheduler provider itself is passed through, so the built factory can fetch a
 * scheduler for each playback it creates. The static create method only wraps the providers, and
 * nothing is resolved until get.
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

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class PlaybackMediaEventReporters_Factory_Factory implements Factory<PlaybackMediaEventReporters.Factory> {
  // Held unresolved; each get call asks every provider again, so whether instances are shared
  // depends on the bindings behind them.
  private final Provider<MediaEventQueue> eventQueueProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  private final Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider;

  private final Provider<Set<MediaEventProducer>> producersProvider;

  private final Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider;

  private final Provider<Context> contextProvider;

  public PlaybackMediaEventReporters_Factory_Factory(Provider<MediaEventQueue> eventQueueProvider,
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
  public PlaybackMediaEventReporters.Factory get() {
    // The scheduler provider is passed as is, matching the Factory constructor that takes a
    // Provider; the other arguments are resolved here in constructor order.
    return new PlaybackMediaEventReporters.Factory(eventQueueProvider.get(), mediaEventDispatcherProvider.get(), periodicSchedulerProvider, producersProvider.get(), aloysiusBootstrapLoaderProvider.get(), contextProvider.get());
  }

  public static Factory<PlaybackMediaEventReporters.Factory> create(
      Provider<MediaEventQueue> eventQueueProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<PeriodicMediaEventScheduler> periodicSchedulerProvider,
      Provider<Set<MediaEventProducer>> producersProvider,
      Provider<AloysiusBootstrapLoader> aloysiusBootstrapLoaderProvider,
      Provider<Context> contextProvider) {
    // Plain wrapping with no null checks; injected values are checked by the Factory constructor
    // when get is called.
    return new PlaybackMediaEventReporters_Factory_Factory(eventQueueProvider, mediaEventDispatcherProvider, periodicSchedulerProvider, producersProvider, aloysiusBootstrapLoaderProvider, contextProvider);
  }
}
