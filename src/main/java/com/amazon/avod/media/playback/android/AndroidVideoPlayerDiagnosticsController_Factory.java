/*
 * Builds diagnostics controllers for dependency injection: each get() asks the stored provider for
 * a shared context and constructs a new controller from it, while the static methods let callers
 * build one from a provider or a ready context without a factory instance.
 */
package com.amazon.avod.media.playback.android;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class AndroidVideoPlayerDiagnosticsController_Factory
    implements Factory<AndroidVideoPlayerDiagnosticsController> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public AndroidVideoPlayerDiagnosticsController_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public AndroidVideoPlayerDiagnosticsController get() {
    return provideInstance(sharedContextProvider);
  }

  public static AndroidVideoPlayerDiagnosticsController provideInstance(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    // The provider is asked on every call, so each controller gets whatever context the provider
    // hands out at that moment.
    return new AndroidVideoPlayerDiagnosticsController(sharedContextProvider.get());
  }

  public static AndroidVideoPlayerDiagnosticsController_Factory create(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new AndroidVideoPlayerDiagnosticsController_Factory(sharedContextProvider);
  }

  public static AndroidVideoPlayerDiagnosticsController newAndroidVideoPlayerDiagnosticsController(
      MediaSystemSharedContext sharedContext) {
    return new AndroidVideoPlayerDiagnosticsController(sharedContext);
  }
}
