/*
 * Dagger factory that builds a PlayerLifecycleWorkflow from the config supplied by a provider.
 * Each get call builds a new workflow with its own event bus, thread pool and scheduler.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerLifecycleWorkflow_Factory implements Factory<PlayerLifecycleWorkflow> {
  private final Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider;

  public PlayerLifecycleWorkflow_Factory(Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider) {
    this.playerLifecycleConfigProvider = playerLifecycleConfigProvider;
  }

  @Override
  public PlayerLifecycleWorkflow get() {
    // The config is read from the provider again on each call, not cached by this factory.
    return newPlayerLifecycleWorkflow(playerLifecycleConfigProvider.get());
  }

  public static Factory<PlayerLifecycleWorkflow> create(Provider<PlayerLifecycleConfig> playerLifecycleConfigProvider) {
    return new PlayerLifecycleWorkflow_Factory(playerLifecycleConfigProvider);
  }

  /** Proxies {@link PlayerLifecycleWorkflow#PlayerLifecycleWorkflow(PlayerLifecycleConfig)}. */
  public static PlayerLifecycleWorkflow newPlayerLifecycleWorkflow(PlayerLifecycleConfig playerLifecycleConfig) {
    return new PlayerLifecycleWorkflow(playerLifecycleConfig);
  }
}
