/*
 * Dagger factory that builds the display reporter's MediaEventProducer by calling the module's
 * provideAloysiusDisplayReporter. get resolves both the MediaEventQueue and the Android Context
 * from their Providers on every call and passes the resulting instances, so the module gets ready
 * objects rather than Providers. Nothing is cached here, so each get invokes the module method
 * again. A null returned by the module method is rejected with a NullPointerException carrying the
 * message shown.
 */
package com.amazon.avod.media.playback.reporting.aloysius.dagger;

import android.content.Context;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory
    implements Factory<MediaEventProducer> {
  private final AloysiusReporterModule_Dagger module;

  private final Provider<MediaEventQueue> mediaEventQueueProvider;

  private final Provider<Context> contextProvider;

  public AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider) {
    this.module = module;
    this.mediaEventQueueProvider = mediaEventQueueProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public MediaEventProducer get() {
    // Delegates to the static path so code that holds no factory instance can build the producer
    // the same way.
    return provideInstance(module, mediaEventQueueProvider, contextProvider);
  }

  public static MediaEventProducer provideInstance(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider) {
    // Both Providers are asked here, once per call.
    return proxyProvideAloysiusDisplayReporter(
        module, mediaEventQueueProvider.get(), contextProvider.get());
  }

  public static AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory create(
      AloysiusReporterModule_Dagger module,
      Provider<MediaEventQueue> mediaEventQueueProvider,
      Provider<Context> contextProvider) {
    // Only stores the module and Providers; nothing is resolved until get.
    return new AloysiusReporterModule_Dagger_ProvideAloysiusDisplayReporterFactory(
        module, mediaEventQueueProvider, contextProvider);
  }

  public static MediaEventProducer proxyProvideAloysiusDisplayReporter(
      AloysiusReporterModule_Dagger instance, MediaEventQueue mediaEventQueue, Context context) {
    // Fails fast here so a null producer never reaches code that injects it.
    return Preconditions.checkNotNull(
        instance.provideAloysiusDisplayReporter(mediaEventQueue, context),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
