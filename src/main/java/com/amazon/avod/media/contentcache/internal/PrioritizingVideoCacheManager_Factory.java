/*
 * Builds a PrioritizingVideoCacheManager for Dagger from eleven injected providers. The
 * constructor only stores the providers. Each call to get or provideInstance then calls get on
 * every provider and passes the results, in constructor order, to a new manager. Nothing is
 * cached, so each call yields a distinct manager built from whatever the providers return at that
 * moment. The static create and newPrioritizingVideoCacheManager methods offer the same two steps
 * without an instance: wrapping providers, or building straight from values already in hand.
 */
package com.amazon.avod.media.contentcache.internal;

import android.content.Context;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Holds no state besides the providers, so one factory can serve any number of builds.
 */
public final class PrioritizingVideoCacheManager_Factory implements Factory<PrioritizingVideoCacheManager> {
  /**
   * The providers are kept unresolved; nothing is fetched from them until a manager is built, so
   * dependencies are looked up per build rather than when the factory is made.
   */
  private final Provider<BaseDrmSystem> drmProvider;

  private final Provider<Context> contextProvider;

  private final Provider<ContentSessionFactory> contentSessionFactoryProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ContentStore> contentStoreProvider;

  private final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;

  private final Provider<ContentUrlFetcher> urlFetcherProvider;

  private final Provider<QosEventReporterFactory> qosEventReporterFactoryProvider;

  private final Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<ClientCacheConfig> clientCacheConfigProvider;

  /**
   * Providers are stored without null checks, so a null provider only fails, with a
   * NullPointerException, when a manager is first built.
   */
  public PrioritizingVideoCacheManager_Factory(Provider<BaseDrmSystem> drmProvider, Provider<Context> contextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider) {
    this.drmProvider = drmProvider;
    this.contextProvider = contextProvider;
    this.contentSessionFactoryProvider = contentSessionFactoryProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.qosEventReporterFactoryProvider = qosEventReporterFactoryProvider;
    this.librariesLoaderProvider = librariesLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.clientCacheConfigProvider = clientCacheConfigProvider;
  }

  /**
   * Each call builds a fresh manager through provideInstance; callers wanting one shared manager
   * must keep the result themselves.
   */
  @Override
  public PrioritizingVideoCacheManager get() {
    return provideInstance(drmProvider, contextProvider, contentSessionFactoryProvider, fileSystemProvider, contentStoreProvider, qosEventManagerFactoryProvider, urlFetcherProvider, qosEventReporterFactoryProvider, librariesLoaderProvider, rendererSchemeControllerProvider, clientCacheConfigProvider);
  }

  /**
   * Resolves the providers one by one in parameter order and passes the values positionally, so
   * this argument list has to follow the manager constructor's parameter order exactly.
   */
  public static PrioritizingVideoCacheManager provideInstance(Provider<BaseDrmSystem> drmProvider, Provider<Context> contextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider) {
    return new PrioritizingVideoCacheManager(drmProvider.get(), contextProvider.get(), contentSessionFactoryProvider.get(), fileSystemProvider.get(), contentStoreProvider.get(), qosEventManagerFactoryProvider.get(), urlFetcherProvider.get(), qosEventReporterFactoryProvider.get(), librariesLoaderProvider.get(), rendererSchemeControllerProvider.get(), clientCacheConfigProvider.get());
  }

  /**
   * Equivalent to the constructor; gives callers a static entry point that takes the same
   * providers in the same order.
   */
  public static PrioritizingVideoCacheManager_Factory create(Provider<BaseDrmSystem> drmProvider, Provider<Context> contextProvider, Provider<ContentSessionFactory> contentSessionFactoryProvider, Provider<FileSystem> fileSystemProvider, Provider<ContentStore> contentStoreProvider, Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider, Provider<ContentUrlFetcher> urlFetcherProvider, Provider<QosEventReporterFactory> qosEventReporterFactoryProvider, Provider<PlaybackNativeLibrariesLoader> librariesLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<ClientCacheConfig> clientCacheConfigProvider) {
    return new PrioritizingVideoCacheManager_Factory(drmProvider, contextProvider, contentSessionFactoryProvider, fileSystemProvider, contentStoreProvider, qosEventManagerFactoryProvider, urlFetcherProvider, qosEventReporterFactoryProvider, librariesLoaderProvider, rendererSchemeControllerProvider, clientCacheConfigProvider);
  }

  /**
   * For values that are already resolved: no provider is consulted and the arguments go straight
   * to the constructor in the same order as in provideInstance.
   */
  public static PrioritizingVideoCacheManager newPrioritizingVideoCacheManager(BaseDrmSystem drm, Context context, ContentSessionFactory contentSessionFactory, FileSystem fileSystem, ContentStore contentStore, QoSEventManagerFactory qosEventManagerFactory, ContentUrlFetcher urlFetcher, QosEventReporterFactory qosEventReporterFactory, PlaybackNativeLibrariesLoader librariesLoader, RendererSchemeController rendererSchemeController, ClientCacheConfig clientCacheConfig) {
    return new PrioritizingVideoCacheManager(drm, context, contentSessionFactory, fileSystem, contentStore, qosEventManagerFactory, urlFetcher, qosEventReporterFactory, librariesLoader, rendererSchemeController, clientCacheConfig);
  }
}
