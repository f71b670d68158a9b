/*
 * Dagger factory for ImageVideoPlayer. get and provideInstance ask the stored provider for a
 * MediaSystemSharedContext on every call and build a new player from it. create wraps a given
 * provider in a factory, and newImageVideoPlayer builds a player straight from a context already
 * in hand.
 */
package com.amazon.avod.media.playback.image;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ImageVideoPlayer_Factory implements Factory<ImageVideoPlayer> {
  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  public ImageVideoPlayer_Factory(Provider<MediaSystemSharedContext> sharedContextProvider) {
    this.sharedContextProvider = sharedContextProvider;
  }

  @Override
  public ImageVideoPlayer get() {
    return provideInstance(sharedContextProvider);
  }

  public static ImageVideoPlayer provideInstance(Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new ImageVideoPlayer(sharedContextProvider.get());
  }

  public static ImageVideoPlayer_Factory create(Provider<MediaSystemSharedContext> sharedContextProvider) {
    return new ImageVideoPlayer_Factory(sharedContextProvider);
  }

  public static ImageVideoPlayer newImageVideoPlayer(MediaSystemSharedContext sharedContext) {
    return new ImageVideoPlayer(sharedContext);
  }
}
