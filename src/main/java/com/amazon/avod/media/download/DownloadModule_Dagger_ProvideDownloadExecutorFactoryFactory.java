/*
 * Supplies a DownloadExecutorFactory to the dependency graph by passing the values of six
 * Providers to the module's provideDownloadExecutorFactory. The constructor and create only store
 * the module and the providers. Each get call asks every provider for a value and calls the module
 * again, so no result is cached here. A null result fails in Preconditions.checkNotNull. The
 * static proxy calls the same module method with values it is given, without providers and without
 * the null check.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory
    implements Factory<DownloadExecutorFactory> {
  /**
   * The module whose provideDownloadExecutorFactory method builds the result; get and the proxy
   * both delegate to it.
   */
  private final DownloadModule_Dagger module;

  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<ContentStore> contentStoreProvider;

  private final Provider<ContentSessionFactory> sessionFactoryProvider;

  private final Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider;

  private final Provider<ContentUrlFetcher> urlFetcherProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  public DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(
      DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    // Only stores references; none of the providers is called until get runs.
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.sessionFactoryProvider = sessionFactoryProvider;
    this.qosEventManagerFactoryProvider = qosEventManagerFactoryProvider;
    this.urlFetcherProvider = urlFetcherProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
  }

  @Override
  public DownloadExecutorFactory get() {
    // Provider values are read in the same order as the module method's parameters: DRM system,
    // content store, session factory, QoS event manager factory, URL fetcher, then renderer scheme
    // controller. A null result throws NullPointerException with the message below instead of
    // being returned.
    return Preconditions.checkNotNull(
        module.provideDownloadExecutorFactory(
            drmSystemProvider.get(),
            contentStoreProvider.get(),
            sessionFactoryProvider.get(),
            qosEventManagerFactoryProvider.get(),
            urlFetcherProvider.get(),
            rendererSchemeControllerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static factory with the same arguments as the constructor; it returns the new instance typed
   * as Factory.
   */
  public static Factory<DownloadExecutorFactory> create(
      DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<ContentStore> contentStoreProvider,
      Provider<ContentSessionFactory> sessionFactoryProvider,
      Provider<QoSEventManagerFactory> qosEventManagerFactoryProvider,
      Provider<ContentUrlFetcher> urlFetcherProvider,
      Provider<RendererSchemeController> rendererSchemeControllerProvider) {
    return new DownloadModule_Dagger_ProvideDownloadExecutorFactoryFactory(
        module,
        drmSystemProvider,
        contentStoreProvider,
        sessionFactoryProvider,
        qosEventManagerFactoryProvider,
        urlFetcherProvider,
        rendererSchemeControllerProvider);
  }

  /** Proxies {@link DownloadModule_Dagger#provideDownloadExecutorFactory(BaseDrmSystem, ContentStore, ContentSessionFactory, QoSEventManagerFactory, ContentUrlFetcher, RendererSchemeController)}. */
  public static DownloadExecutorFactory proxyProvideDownloadExecutorFactory(
      DownloadModule_Dagger instance,
      BaseDrmSystem drmSystem,
      ContentStore contentStore,
      ContentSessionFactory sessionFactory,
      QoSEventManagerFactory qosEventManagerFactory,
      ContentUrlFetcher urlFetcher,
      RendererSchemeController rendererSchemeController) {
    // Unlike get, passes the values straight through and skips the null check, so a null from the
    // module is returned as is.
    return instance.provideDownloadExecutorFactory(
        drmSystem,
        contentStore,
        sessionFactory,
        qosEventManagerFactory,
        urlFetcher,
        rendererSchemeController);
  }
}
