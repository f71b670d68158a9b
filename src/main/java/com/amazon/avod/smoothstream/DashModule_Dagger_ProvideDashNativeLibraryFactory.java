/*
 * Dagger factory that yields the DASH native library binding by calling provideDashNativeLibrary
 * on the DashModule_Dagger instance it holds.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * This factory delegates every get to the module's provideDashNativeLibrary.
 */
public final class DashModule_Dagger_ProvideDashNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final DashModule_Dagger module;

  public DashModule_Dagger_ProvideDashNativeLibraryFactory(DashModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    // Throws a NullPointerException if the module method returns null. The module returns one
    // static constant, so every get yields the same object.
    return Preconditions.checkNotNull(module.provideDashNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoadableNativeLibrary> create(DashModule_Dagger module) {
    return new DashModule_Dagger_ProvideDashNativeLibraryFactory(module);
  }

  /**
   * Proxies {@link DashModule_Dagger#provideDashNativeLibrary()}.
   */
  public static LoadableNativeLibrary proxyProvideDashNativeLibrary(DashModule_Dagger instance) {
    // Unlike get, this calls the module directly, with no null check.
    return instance.provideDashNativeLibrary();
  }
}
