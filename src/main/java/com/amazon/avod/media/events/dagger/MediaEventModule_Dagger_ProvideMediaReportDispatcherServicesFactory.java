/*
 * Supplies MediaReportDispatcherServices, which the module builds from a MediaReportClient. get()
 * goes through provideInstance, which resolves the client, and
 * proxyProvideMediaReportDispatcherServices, which calls the module and refuses a null result.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.MediaReportDispatcherServices;
import com.amazon.avod.media.events.clientapi.MediaReportClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory
    implements Factory<MediaReportDispatcherServices> {
  private final MediaEventModule_Dagger module;

  private final Provider<MediaReportClient> mediaReportClientProvider;

  public MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(
      MediaEventModule_Dagger module, Provider<MediaReportClient> mediaReportClientProvider) {
    this.module = module;
    this.mediaReportClientProvider = mediaReportClientProvider;
  }

  @Override
  public MediaReportDispatcherServices get() {
    return provideInstance(module, mediaReportClientProvider);
  }

  public static MediaReportDispatcherServices provideInstance(
      MediaEventModule_Dagger module, Provider<MediaReportClient> mediaReportClientProvider) {
    // The client provider is asked on every call, so each get() makes a new module call; sharing
    // the services object depends on provider scoping outside this factory.
    return proxyProvideMediaReportDispatcherServices(module, mediaReportClientProvider.get());
  }

  public static MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory create(
      MediaEventModule_Dagger module, Provider<MediaReportClient> mediaReportClientProvider) {
    return new MediaEventModule_Dagger_ProvideMediaReportDispatcherServicesFactory(
        module, mediaReportClientProvider);
  }

  public static MediaReportDispatcherServices proxyProvideMediaReportDispatcherServices(
      MediaEventModule_Dagger instance, MediaReportClient mediaReportClient) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideMediaReportDispatcherServices(mediaReportClient),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
