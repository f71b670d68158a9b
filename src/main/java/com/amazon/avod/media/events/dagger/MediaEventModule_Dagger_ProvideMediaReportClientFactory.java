/*
 * Supplies the MediaReportClient from the module's no-argument provideMediaReportClient, so there
 * are no providers to resolve. get(), provideInstance and proxyProvideMediaReportClient form a
 * straight chain that ends in a null check.
 */
package com.amazon.avod.media.events.dagger;

import com.amazon.avod.media.events.clientapi.MediaReportClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaEventModule_Dagger_ProvideMediaReportClientFactory
    implements Factory<MediaReportClient> {
  private final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideMediaReportClientFactory(MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public MediaReportClient get() {
    return provideInstance(module);
  }

  public static MediaReportClient provideInstance(MediaEventModule_Dagger module) {
    // Nothing is resolved here; every get() calls the module method again.
    return proxyProvideMediaReportClient(module);
  }

  public static MediaEventModule_Dagger_ProvideMediaReportClientFactory create(
      MediaEventModule_Dagger module) {
    return new MediaEventModule_Dagger_ProvideMediaReportClientFactory(module);
  }

  public static MediaReportClient proxyProvideMediaReportClient(MediaEventModule_Dagger instance) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(
        instance.provideMediaReportClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
