/*
 * Supplies a BatchDispatcherListener by taking the set of MediaEventProducer instances from its
 * provider and passing it to the module's provideBatchDispatcherListener. get() goes through
 * provideInstance, which resolves the set, then through proxyProvideBatchDispatcherListener, which
 * makes the module call and refuses a null result.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventProducer;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.Set;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory
    implements Factory<BatchDispatcherListener> {
  private final MediaEventModule_Dagger module;

  /**
   * The set is handed over whole: this factory neither filters nor copies it, and an empty set is
   * passed on as is.
   */
  private final Provider<Set<MediaEventProducer>> mediaEventProducersProvider;

  public MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory(
      MediaEventModule_Dagger module,
      Provider<Set<MediaEventProducer>> mediaEventProducersProvider) {
    this.module = module;
    this.mediaEventProducersProvider = mediaEventProducersProvider;
  }

  @Override
  public BatchDispatcherListener get() {
    // Every get() resolves the set again and makes a new module call; any caching comes from how
    // the result is held elsewhere.
    return provideInstance(module, mediaEventProducersProvider);
  }

  public static BatchDispatcherListener provideInstance(
      MediaEventModule_Dagger module,
      Provider<Set<MediaEventProducer>> mediaEventProducersProvider) {
    return proxyProvideBatchDispatcherListener(module, mediaEventProducersProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory create(
      MediaEventModule_Dagger module,
      Provider<Set<MediaEventProducer>> mediaEventProducersProvider) {
    return new MediaEventModule_Dagger_ProvideBatchDispatcherListenerFactory(
        module, mediaEventProducersProvider);
  }

  public static BatchDispatcherListener proxyProvideBatchDispatcherListener(
      MediaEventModule_Dagger instance, Set<MediaEventProducer> mediaEventProducers) {
    // Turns a null return from the module into a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.provideBatchDispatcherListener(mediaEventProducers),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
