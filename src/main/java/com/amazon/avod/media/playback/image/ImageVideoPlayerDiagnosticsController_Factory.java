/*
 * Dagger factory for the image diagnostics controller. get and provideInstance read a Context from
 * the stored provider on every call and pass it to the Context constructor, so each call makes a
 * new controller with a new TextView. create wraps a provider, and
 * newImageVideoPlayerDiagnosticsController builds from a Context already in hand without using a
 * provider.
 */
package com.amazon.avod.media.playback.image;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ImageVideoPlayerDiagnosticsController_Factory implements Factory<ImageVideoPlayerDiagnosticsController> {
  private final Provider<Context> contextProvider;

  public ImageVideoPlayerDiagnosticsController_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ImageVideoPlayerDiagnosticsController get() {
    return provideInstance(contextProvider);
  }

  public static ImageVideoPlayerDiagnosticsController provideInstance(Provider<Context> contextProvider) {
    return new ImageVideoPlayerDiagnosticsController(contextProvider.get());
  }

  public static ImageVideoPlayerDiagnosticsController_Factory create(Provider<Context> contextProvider) {
    return new ImageVideoPlayerDiagnosticsController_Factory(contextProvider);
  }

  public static ImageVideoPlayerDiagnosticsController newImageVideoPlayerDiagnosticsController(Context context) {
    return new ImageVideoPlayerDiagnosticsController(context);
  }
}
