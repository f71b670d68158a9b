/*
 * Dagger factory for ImageVideoPresentationFactory, holding four providers. get delegates to the
 * static provideInstance, which resolves only the Context provider. It passes the player, event
 * reporter and diagnostics controller providers on unresolved, so the presentation factory decides
 * when to ask them for instances. create wraps the four providers in a new factory, and
 * newImageVideoPresentationFactory takes a Context that is already resolved.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ImageVideoPresentationFactory_Factory implements Factory<ImageVideoPresentationFactory> {
  /**
   * The four providers are kept exactly as given, and only the Context provider is called by this
   * class.
   */
  private final Provider<ImageVideoPlayer> imageVideoPlayerProvider;

  private final Provider<VideoPresentationEventReporter> videoPresentationReporterProvider;

  private final Provider<ImageVideoPlayerDiagnosticsController> diagnosticsControllerProvider;

  private final Provider<Context> contextProvider;

  public ImageVideoPresentationFactory_Factory(Provider<ImageVideoPlayer> imageVideoPlayerProvider, Provider<VideoPresentationEventReporter> videoPresentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagnosticsControllerProvider, Provider<Context> contextProvider) {
    this.imageVideoPlayerProvider = imageVideoPlayerProvider;
    this.videoPresentationReporterProvider = videoPresentationReporterProvider;
    this.diagnosticsControllerProvider = diagnosticsControllerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageVideoPresentationFactory get() {
    return provideInstance(imageVideoPlayerProvider, videoPresentationReporterProvider, diagnosticsControllerProvider, contextProvider);
  }

  public static ImageVideoPresentationFactory provideInstance(Provider<ImageVideoPlayer> imageVideoPlayerProvider, Provider<VideoPresentationEventReporter> videoPresentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagnosticsControllerProvider, Provider<Context> contextProvider) {
    // contextProvider.get() runs once per call, at build time, while the other three providers are
    // handed over as objects. A failure from the Context provider therefore surfaces here, not
    // later inside the presentation factory.
    return new ImageVideoPresentationFactory(imageVideoPlayerProvider, videoPresentationReporterProvider, diagnosticsControllerProvider, contextProvider.get());
  }

  public static ImageVideoPresentationFactory_Factory create(Provider<ImageVideoPlayer> imageVideoPlayerProvider, Provider<VideoPresentationEventReporter> videoPresentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagnosticsControllerProvider, Provider<Context> contextProvider) {
    return new ImageVideoPresentationFactory_Factory(imageVideoPlayerProvider, videoPresentationReporterProvider, diagnosticsControllerProvider, contextProvider);
  }

  /**
   * Same construction as provideInstance, but with the Context passed in, so no provider is called
   * for it.
   */
  public static ImageVideoPresentationFactory newImageVideoPresentationFactory(Provider<ImageVideoPlayer> imageVideoPlayerProvider, Provider<VideoPresentationEventReporter> videoPresentationReporterProvider, Provider<ImageVideoPlayerDiagnosticsController> diagnosticsController, Context context) {
    return new ImageVideoPresentationFactory(imageVideoPlayerProvider, videoPresentationReporterProvider, diagnosticsController, context);
  }
}
