/*
 * Dagger factory that assembles an AndroidVideoPresentationFactory from four providers. On each
 * get() it passes three providers through unchanged but resolves the Context provider at once,
 * because the presentation factory's constructor takes a Context, not a provider of one.
 */
package com.amazon.avod.media.playback.android;

import android.content.Context;

import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AndroidVideoPresentationFactory_Factory implements Factory<AndroidVideoPresentationFactory> {
  /**
   * Despite its name, this supplies AndroidVideoPlayer instances and becomes the presentation
   * factory's player provider.
   */
  private final Provider<AndroidVideoPlayer> viewProvider;
  private final Provider<VideoPresentationEventReporter> presentationReporterProvider;
  private final Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider;
  private final Provider<Context> contextProvider;

  public AndroidVideoPresentationFactory_Factory(
      Provider<AndroidVideoPlayer> viewProvider,
      Provider<VideoPresentationEventReporter> presentationReporterProvider,
      Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider,
      Provider<Context> contextProvider) {
    this.viewProvider = viewProvider;
    this.presentationReporterProvider = presentationReporterProvider;
    this.diagControllerProvider = diagControllerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidVideoPresentationFactory get() {
    // Every call constructs a new AndroidVideoPresentationFactory and calls contextProvider.get()
    // once for it.
    return new AndroidVideoPresentationFactory(viewProvider, presentationReporterProvider, diagControllerProvider, contextProvider.get());
  }

  /**
   * Only wraps the four providers; nothing is resolved until get() is called.
   */
  public static Factory<AndroidVideoPresentationFactory> create(
      Provider<AndroidVideoPlayer> viewProvider,
      Provider<VideoPresentationEventReporter> presentationReporterProvider,
      Provider<AndroidVideoPlayerDiagnosticsController> diagControllerProvider,
      Provider<Context> contextProvider) {
    return new AndroidVideoPresentationFactory_Factory(viewProvider, presentationReporterProvider, diagControllerProvider, contextProvider);
  }
}
