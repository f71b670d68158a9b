/*
 * Dagger factory that builds a MediaSystemSharedContext with its no-argument constructor: get(),
 * provideInstance() and newMediaSystemSharedContext() each return a new context, while create()
 * always returns the one shared factory instance.
 */
package com.amazon.avod.media.framework;

import dagger.internal.Factory;

public final class MediaSystemSharedContext_Factory implements Factory<MediaSystemSharedContext> {
  private static final MediaSystemSharedContext_Factory INSTANCE =
      new MediaSystemSharedContext_Factory();

  @Override
  public MediaSystemSharedContext get() {
    return provideInstance();
  }

  public static MediaSystemSharedContext provideInstance() {
    return new MediaSystemSharedContext();
  }

  public static MediaSystemSharedContext_Factory create() {
    return INSTANCE;
  }

  public static MediaSystemSharedContext newMediaSystemSharedContext() {
    return new MediaSystemSharedContext();
  }
}
