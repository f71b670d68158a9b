/*
 * Adapts SmoothStreamModule_Dagger's provideSmoothStreamNativeLibrary to a
 * Factory<LoadableNativeLibrary>, so the native library joins the set of libraries bound with
 * @IntoSet.
 */
package com.amazon.avod.playback.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * This factory delegates every get to the module's provideSmoothStreamNativeLibrary.
 */
public final class SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final SmoothStreamModule_Dagger module;

  public SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory(SmoothStreamModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    // The module returns its static constant, so every get yields the same LoadableNativeLibrary
    // instance. The null check can only trip if that method changes.
    return Preconditions.checkNotNull(module.provideSmoothStreamNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoadableNativeLibrary> create(SmoothStreamModule_Dagger module) {
    return new SmoothStreamModule_Dagger_ProvideSmoothStreamNativeLibraryFactory(module);
  }

  /**
   * Proxies {@link SmoothStreamModule_Dagger#provideSmoothStreamNativeLibrary()}.
   */
  public static LoadableNativeLibrary proxyProvideSmoothStreamNativeLibrary(SmoothStreamModule_Dagger instance) {
    // This returns the module's value directly, with no null check.
    return instance.provideSmoothStreamNativeLibrary();
  }
}
