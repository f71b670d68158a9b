/*
 * Provides the PlaybackSupportEvaluator from the module's no-argument
 * providePlaybackSupportEvaluator. get() runs provideInstance, which goes straight to the proxy
 * method, and the proxy calls the module and checks the result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory implements Factory<PlaybackSupportEvaluator> {
  private final MediaModule_Dagger module;

  public MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(MediaModule_Dagger module) {
    this.module = module;
  }

  @Override
  public PlaybackSupportEvaluator get() {
    return provideInstance(module);
  }

  /**
   * Takes no providers, so each call depends only on the module instance passed in.
   */
  public static PlaybackSupportEvaluator provideInstance(MediaModule_Dagger module) {
    return proxyProvidePlaybackSupportEvaluator(module);
  }

  public static MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory create(MediaModule_Dagger module) {
    return new MediaModule_Dagger_ProvidePlaybackSupportEvaluatorFactory(module);
  }

  /**
   * A null evaluator from the module becomes a NullPointerException carrying the message below.
   */
  public static PlaybackSupportEvaluator proxyProvidePlaybackSupportEvaluator(MediaModule_Dagger instance) {
    return Preconditions.checkNotNull(
        instance.providePlaybackSupportEvaluator(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
