/*
 * Supplies the ScheduledExecutorService from the module's no-argument
 * provideScheduledExecutorService. get() runs provideInstance and then
 * proxyProvideScheduledExecutorService, which rejects a null executor.
 */
package com.amazon.avod.media.events.dagger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.concurrent.ScheduledExecutorService;

public final class MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory
    implements Factory<ScheduledExecutorService> {
  private final MediaEventModule_Dagger module;

  public MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(
      MediaEventModule_Dagger module) {
    this.module = module;
  }

  @Override
  public ScheduledExecutorService get() {
    return provideInstance(module);
  }

  public static ScheduledExecutorService provideInstance(MediaEventModule_Dagger module) {
    // Every get() calls the module again; whether that yields the same executor or a new one is up
    // to the module method.
    return proxyProvideScheduledExecutorService(module);
  }

  public static MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory create(
      MediaEventModule_Dagger module) {
    return new MediaEventModule_Dagger_ProvideScheduledExecutorServiceFactory(module);
  }

  public static ScheduledExecutorService proxyProvideScheduledExecutorService(
      MediaEventModule_Dagger instance) {
    // A null executor becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(
        instance.provideScheduledExecutorService(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
