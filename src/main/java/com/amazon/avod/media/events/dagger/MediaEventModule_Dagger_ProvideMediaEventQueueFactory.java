/*
 * Supplies the MediaEventQueue, which the module builds from a MediaEventDAO. get() resolves the
 * DAO provider through provideInstance, and proxyProvideMediaEventQueue then calls
 * provideMediaEventQueue and rejects null.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.dao.MediaEventDAO;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaEventQueueFactory
    implements Factory<MediaEventQueue> {
  private final MediaEventModule_Dagger module;

  private final Provider<MediaEventDAO> mediaEventDAOProvider;

  public MediaEventModule_Dagger_ProvideMediaEventQueueFactory(
      MediaEventModule_Dagger module, Provider<MediaEventDAO> mediaEventDAOProvider) {
    this.module = module;
    this.mediaEventDAOProvider = mediaEventDAOProvider;
  }

  @Override
  public MediaEventQueue get() {
    return provideInstance(module, mediaEventDAOProvider);
  }

  public static MediaEventQueue provideInstance(
      MediaEventModule_Dagger module, Provider<MediaEventDAO> mediaEventDAOProvider) {
    // The DAO is requested on every call, so repeated get() calls make repeated module calls
    // unless the DAO provider or the module itself returns a shared object.
    return proxyProvideMediaEventQueue(module, mediaEventDAOProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideMediaEventQueueFactory create(
      MediaEventModule_Dagger module, Provider<MediaEventDAO> mediaEventDAOProvider) {
    return new MediaEventModule_Dagger_ProvideMediaEventQueueFactory(module, mediaEventDAOProvider);
  }

  public static MediaEventQueue proxyProvideMediaEventQueue(
      MediaEventModule_Dagger instance, MediaEventDAO mediaEventDAO) {
    // A null queue from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.provideMediaEventQueue(mediaEventDAO),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
