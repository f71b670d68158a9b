/*
 * Adapts AdaptiveStreamingModule_Dagger's provideVideoPresentationEventReporter to a
 * Factory<VideoPresentationEventReporter>. On each get it takes a
 * SimpleVideoPresentationEventReporter from the injected provider and passes it through the module
 * method, which may return it as the interface type or wrap it. The static create and the proxy
 * method serve callers that hold a provider or a ready instance.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * This factory delegates every get to the module's provideVideoPresentationEventReporter.
 */
public final class AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory implements Factory<VideoPresentationEventReporter> {
  private final AdaptiveStreamingModule_Dagger module;
  private final Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider;

  public AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(AdaptiveStreamingModule_Dagger module, Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider) {
    this.module = module;
    this.videoPresentationEventReporterProvider = videoPresentationEventReporterProvider;
  }

  @Override
  public VideoPresentationEventReporter get() {
    // The provider is asked on every get, so the reporter's lifetime follows that provider's
    // scoping. A null returned by the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideVideoPresentationEventReporter(videoPresentationEventReporterProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VideoPresentationEventReporter> create(AdaptiveStreamingModule_Dagger module, Provider<SimpleVideoPresentationEventReporter> videoPresentationEventReporterProvider) {
    return new AdaptiveStreamingModule_Dagger_ProvideVideoPresentationEventReporterFactory(module, videoPresentationEventReporterProvider);
  }

  /**
   * Proxies {@link AdaptiveStreamingModule_Dagger#provideVideoPresentationEventReporter(SimpleVideoPresentationEventReporter)}.
   */
  public static VideoPresentationEventReporter proxyProvideVideoPresentationEventReporter(AdaptiveStreamingModule_Dagger instance, SimpleVideoPresentationEventReporter videoPresentationEventReporter) {
    // This skips both the provider and the null check, so the caller must supply the reporter and
    // accept whatever the module returns.
    return instance.provideVideoPresentationEventReporter(videoPresentationEventReporter);
  }
}
