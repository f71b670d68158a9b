/*
 * Provides an ExecutorService by passing a MediaSystemSharedContext to the module's
 * provideExecutorService. get() calls the static provideInstance, which takes the shared context
 * from its provider, and the proxy method then calls the module and rejects a null executor.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.concurrent.ExecutorService;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideExecutorServiceFactory implements Factory<ExecutorService> {
  private final MediaModule_Dagger module;

  private final Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider;

  public MediaModule_Dagger_ProvideExecutorServiceFactory(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    this.module = module;
    this.mediaSystemSharedContextProvider = mediaSystemSharedContextProvider;
  }

  @Override
  public ExecutorService get() {
    return provideInstance(module, mediaSystemSharedContextProvider);
  }

  /**
   * Every get() repeats both the provider lookup and the module call; whether the same executor
   * comes back is up to the module, not this class.
   */
  public static ExecutorService provideInstance(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return proxyProvideExecutorService(module, mediaSystemSharedContextProvider.get());
  }

  public static MediaModule_Dagger_ProvideExecutorServiceFactory create(MediaModule_Dagger module, Provider<MediaSystemSharedContext> mediaSystemSharedContextProvider) {
    return new MediaModule_Dagger_ProvideExecutorServiceFactory(module, mediaSystemSharedContextProvider);
  }

  /**
   * A null executor from the module raises NullPointerException with the message below.
   */
  public static ExecutorService proxyProvideExecutorService(MediaModule_Dagger instance, MediaSystemSharedContext mediaSystemSharedContext) {
    return Preconditions.checkNotNull(
        instance.provideExecutorService(mediaSystemSharedContext), "Cannot return null from a non-@Nullable @Provides method");
  }
}
