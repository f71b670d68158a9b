/*
 * Dagger factory that builds the audio reporter's MediaEventProducer by calling the module's
 * provideAloysiusAudioReporterEventProducer. get resolves the MediaEventQueue at once but hands
 * over the VolumeManager Provider itself, so the module method decides when, or whether, to ask it
 * for the volume manager. Each get call invokes the module method again; nothing here keeps the
 * result. A null returned by the module method is rejected with a NullPointerException carrying
 * the message shown.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.framework.volume.VolumeManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<VolumeManager> volumeManagerProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<VolumeManager> volumeManagerProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.volumeManagerProvider = volumeManagerProvider;
  }

  @Override
  public MediaEventProducer get() {
    // Delegates to the static path so code that holds no factory instance can build the producer
    // the same way.
    return provideInstance(module, mediaEventQueueProvider, volumeManagerProvider);
  }

  public static MediaEventProducer provideInstance(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<VolumeManager> volumeManagerProvider) {
    // The queue Provider is asked here on every call; the volume manager Provider is passed along
    // unresolved.
    return proxyProvideAloysiusAudioReporterEventProducer(
        module, mediaEventQueueProvider.get(), volumeManagerProvider);
  }

  public static AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory
      create(
          AloysiusReporterModule_Dagger module,
          Provider<MediaEventQueue> mediaEventQueueProvider,
          Provider<VolumeManager> volumeManagerProvider) {
    // Only stores the module and Providers; nothing is resolved until get.
    return new AloysiusReporterModule_Dagger_ProvideAloysiusAudioReporterEventProducerFactory(
        module, mediaEventQueueProvider, volumeManagerProvider);
  }

  public static MediaEventProducer proxyProvideAloysiusAudioReporterEventProducer(
      AloysiusReporterModule_Dagger instance,
      MediaEventQueue mediaEventQueue,
      Provider<VolumeManager> volumeManagerProvider) {
    // Fails fast here so a null producer never reaches code that injects it.
    return Preconditions.checkNotNull(
        instance.provideAloysiusAudioReporterEventProducer(mediaEventQueue, volumeManagerProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
