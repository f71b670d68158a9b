/*
 * Supplies the heuristics native library to the dependency graph. Each get calls the module's
 * provider method and rejects a null result, while the static proxy calls the same method without
 * that check. The module method returns one shared static instance, so every get yields the same
 * library object.
 */
package com.amazon.avod.playerheuristics;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * This factory delegates every get to the module's providePlayerHeuristicsNativeLibrary.
 */
public final class PlayerHeuristicsModule_Dagger_ProvidePlayerHeuristicsNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final PlayerHeuristicsModule_Dagger module;

  public PlayerHeuristicsModule_Dagger_ProvidePlayerHeuristicsNativeLibraryFactory(PlayerHeuristicsModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    // A null from the module throws NullPointerException with this message here, before it can
    // reach the set of loadable libraries the module contributes to.
    return Preconditions.checkNotNull(module.providePlayerHeuristicsNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LoadableNativeLibrary> create(PlayerHeuristicsModule_Dagger module) {
    return new PlayerHeuristicsModule_Dagger_ProvidePlayerHeuristicsNativeLibraryFactory(module);
  }

  /**
   * Proxies {@link PlayerHeuristicsModule_Dagger#providePlayerHeuristicsNativeLibrary()}.
   */
  public static LoadableNativeLibrary proxyProvidePlayerHeuristicsNativeLibrary(PlayerHeuristicsModule_Dagger instance) {
    return instance.providePlayerHeuristicsNativeLibrary();
  }
}
