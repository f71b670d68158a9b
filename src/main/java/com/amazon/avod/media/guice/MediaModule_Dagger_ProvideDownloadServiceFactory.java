/*
 * Provides the DownloadService from the module's no-argument provideDownloadService. get() goes
 * through provideInstance to the proxy method, which calls the module and throws if the result is
 * null.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.downloadservice.DownloadService;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvideDownloadServiceFactory implements Factory<DownloadService> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvideDownloadServiceFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public DownloadService get() {
    return provideInstance(module);
  }

  public static DownloadService provideInstance(MediaModule_Dagger module) {
    return proxyProvideDownloadService(module);
  }

  public static MediaModule_Dagger_ProvideDownloadServiceFactory create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvideDownloadServiceFactory(module);
  }

  /**
   * The module is called again on each get(); a null result fails with NullPointerException and
   * the message below.
   */
  public static DownloadService proxyProvideDownloadService(MediaModule_Dagger instance) {
    return Preconditions.checkNotNull(
        instance.provideDownloadService(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
