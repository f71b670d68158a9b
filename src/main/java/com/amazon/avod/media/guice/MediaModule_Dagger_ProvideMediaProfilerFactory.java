/*
 * Provides the MediaProfiler from the module's no-argument provideMediaProfiler. get() goes
 * through provideInstance to the proxy method, which rejects a null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.profiling.MediaProfiler;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvideMediaProfilerFactory implements Factory<MediaProfiler> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvideMediaProfilerFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public MediaProfiler get() {
    return provideInstance(module);
  }

  public static MediaProfiler provideInstance(MediaModule_Dagger module) {
    return proxyProvideMediaProfiler(module);
  }

  public static MediaModule_Dagger_ProvideMediaProfilerFactory create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvideMediaProfilerFactory(module);
  }

  /**
   * Calls the module on every get(); a null result throws NullPointerException with the message
   * below.
   */
  public static MediaProfiler proxyProvideMediaProfiler(MediaModule_Dagger instance) {
    return Preconditions.checkNotNull(
        instance.provideMediaProfiler(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
