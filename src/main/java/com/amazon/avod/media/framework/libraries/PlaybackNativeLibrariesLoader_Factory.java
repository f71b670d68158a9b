/*
 * Dagger factory for PlaybackNativeLibrariesLoader: get asks the shared-context provider for its
 * value and builds a new loader with it on every call, create wraps a provider in a factory, and
 * newPlaybackNativeLibrariesLoader builds a loader straight from a context without any provider.
 */
package com.amazon.avod.media.framework.libraries;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class PlaybackNativeLibrariesLoader_Factory
    implements Factory<PlaybackNativeLibrariesLoader> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public PlaybackNativeLibrariesLoader_Factory(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public PlaybackNativeLibrariesLoader get() {
    // Delegates to the static builder, so both paths construct the loader the same way.
    return provideInstance(sharedContextProvider);
  }

  public static PlaybackNativeLibrariesLoader provideInstance(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    // The provider is asked at each call, not once at factory creation.
    return new PlaybackNativeLibrariesLoader(sharedContextProvider.get());
  }

  public static PlaybackNativeLibrariesLoader_Factory create(
      Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new PlaybackNativeLibrariesLoader_Factory(sharedContextProvider);
  }

  public static PlaybackNativeLibrariesLoader newPlaybackNativeLibrariesLoader(
      MediaSystemSharedContext sharedContext) {
    return new PlaybackNativeLibrariesLoader(sharedContext);
  }
}
