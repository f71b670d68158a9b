/*
 * create returns one shared factory instance, and each get call builds a new OMXILRendererCleaner
 * through its injectable no-argument constructor.
 */
package com.amazon.avod.playback.renderer.tate;

import dagger.internal.Factory;

public final class OMXILRendererCleaner_Factory implements Factory<OMXILRendererCleaner> {
  private static final OMXILRendererCleaner_Factory INSTANCE = new OMXILRendererCleaner_Factory();

  @Override
  public OMXILRendererCleaner get() {
    return new OMXILRendererCleaner();
  }

  public static Factory<OMXILRendererCleaner> create() {
    return INSTANCE;
  }
}
