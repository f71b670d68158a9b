/*
 * Supplies the VideoCacheManager binding. Each get asks the provider for a
 * PrioritizingVideoCacheManager and passes it through the module's provideCacheManager, which
 * returns its argument. Nothing is cached here, so every get calls the provider again.
 */
package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentCachingModule_Dagger_ProvideCacheManagerFactory
    implements Factory<VideoCacheManager> {
  private final ContentCachingModule_Dagger module;

  private final Provider<PrioritizingVideoCacheManager> cacheManagerProvider;

  public ContentCachingModule_Dagger_ProvideCacheManagerFactory(
      ContentCachingModule_Dagger module,
      Provider<PrioritizingVideoCacheManager> cacheManagerProvider) {
    this.module = module;
    this.cacheManagerProvider = cacheManagerProvider;
  }

  @Override
  public VideoCacheManager get() {
    return provideInstance(module, cacheManagerProvider);
  }

  public static VideoCacheManager provideInstance(
      ContentCachingModule_Dagger module,
      Provider<PrioritizingVideoCacheManager> cacheManagerProvider) {
    // The provider is read only when get runs, not when the factory is built.
    return proxyProvideCacheManager(module, cacheManagerProvider.get());
  }

  /**
   * Static alternative to the constructor; both keep the module and provider exactly as given.
   */
  public static ContentCachingModule_Dagger_ProvideCacheManagerFactory create(
      ContentCachingModule_Dagger module,
      Provider<PrioritizingVideoCacheManager> cacheManagerProvider) {
    return new ContentCachingModule_Dagger_ProvideCacheManagerFactory(module, cacheManagerProvider);
  }

  public static VideoCacheManager proxyProvideCacheManager(
      ContentCachingModule_Dagger instance, PrioritizingVideoCacheManager cacheManager) {
    // A null from the module's method throws a NullPointerException with this message instead of
    // being handed out.
    return Preconditions.checkNotNull(
        instance.provideCacheManager(cacheManager),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
