/*
 * Dagger factory that builds the weblab reporter's MediaEventProducer by calling the module's
 * provideAloysiusWeblabReporter with the MediaEventQueue. The queue is the only dependency passed
 * in. Each get resolves the queue and invokes the module method again without caching, and a null
 * result is rejected with a NullPointerException carrying the message shown.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory(
      AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
  }

  @Override
  public MediaEventProducer get() {
    return provideInstance(module, mediaEventQueueProvider);
  }

  public static MediaEventProducer provideInstance(
      AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider) {
    // The queue Provider is asked here on every call.
    return proxyProvideAloysiusWeblabReporter(module, mediaEventQueueProvider.get());
  }

  public static AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory create(
      AloysiusReporterModule_Dagger module, Provider<MediaEventQueue> mediaEventQueueProvider) {
    // Only stores the module and the Provider; nothing is resolved until get.
    return new AloysiusReporterModule_Dagger_ProvideAloysiusWeblabReporterFactory(
        module, mediaEventQueueProvider);
  }

  public static MediaEventProducer proxyProvideAloysiusWeblabReporter(
      AloysiusReporterModule_Dagger instance, MediaEventQueue mediaEventQueue) {
    // Fails fast here so a null producer never reaches code that injects it.
    return Preconditions.checkNotNull(
        instance.provideAloysiusWeblabReporter(mediaEventQueue),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
