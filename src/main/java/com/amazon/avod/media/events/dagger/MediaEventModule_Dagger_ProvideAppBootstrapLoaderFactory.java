/*
 * Builds an AloysiusBootstrapLoader by taking a media report client, a media event dispatcher, the
 * dispatcher services and a scheduled executor from their providers and handing them to the
 * module's provideAppBootstrapLoader method. get() delegates to provideInstance, which resolves
 * every provider and then calls proxyProvideAppBootstrapLoader. That method makes the module call
 * and rejects a null result. create() and the constructor only store the module and providers, so
 * no dependency is resolved until get() runs.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.concurrent.ScheduledExecutorService;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory
    implements Factory<AloysiusBootstrapLoader> {
  /**
   * Module whose provideAppBootstrapLoader does the construction; every get() goes to this same
   * instance.
   */
  private final MediaEventModule_Dagger module;

  private final Provider<MediaReportClient> mediaReportClientProvider;

  private final Provider<MediaEventDispatcher> mediaEventDispatcherProvider;

  private final Provider<MediaReportDispatcherServices> servicesProvider;

  private final Provider<ScheduledExecutorService> scheduledExecutorServiceProvider;

  public MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(
      MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider) {
    this.module = module;
    this.mediaReportClientProvider = mediaReportClientProvider;
    this.mediaEventDispatcherProvider = mediaEventDispatcherProvider;
    this.servicesProvider = servicesProvider;
    this.scheduledExecutorServiceProvider = scheduledExecutorServiceProvider;
  }

  @Override
  public AloysiusBootstrapLoader get() {
    // Each call resolves all four providers anew, so whether the loader or its inputs are shared
    // between calls depends on how those providers are scoped, not on this factory.
    return provideInstance(
        module,
        mediaReportClientProvider,
        mediaEventDispatcherProvider,
        servicesProvider,
        scheduledExecutorServiceProvider);
  }

  public static AloysiusBootstrapLoader provideInstance(
      MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider) {
    // Arguments are resolved left to right (client, dispatcher, services, executor); an exception
    // from any provider stops the build before the module is called and before later providers
    // run.
    return proxyProvideAppBootstrapLoader(
        module,
        mediaReportClientProvider.get(),
        mediaEventDispatcherProvider.get(),
        servicesProvider.get(),
        scheduledExecutorServiceProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory create(
      MediaEventModule_Dagger module,
      Provider<MediaReportClient> mediaReportClientProvider,
      Provider<MediaEventDispatcher> mediaEventDispatcherProvider,
      Provider<MediaReportDispatcherServices> servicesProvider,
      Provider<ScheduledExecutorService> scheduledExecutorServiceProvider) {
    return new MediaEventModule_Dagger_ProvideAppBootstrapLoaderFactory(
        module,
        mediaReportClientProvider,
        mediaEventDispatcherProvider,
        servicesProvider,
        scheduledExecutorServiceProvider);
  }

  public static AloysiusBootstrapLoader proxyProvideAppBootstrapLoader(
      MediaEventModule_Dagger instance,
      MediaReportClient mediaReportClient,
      MediaEventDispatcher mediaEventDispatcher,
      MediaReportDispatcherServices services,
      ScheduledExecutorService scheduledExecutorService) {
    // A null from the module method becomes a NullPointerException carrying this message, so get()
    // never hands out null.
    return Preconditions.checkNotNull(
        instance.provideAppBootstrapLoader(
            mediaReportClient, mediaEventDispatcher, services, scheduledExecutorService),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
