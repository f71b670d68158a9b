/*
 * Lets a Dagger component build BatteryInfoProvider instances by asking the context provider for a
 * Context on each get and wrapping it in a new provider.
 */
package com.amazon.avod.playback.capability;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link BatteryInfoProvider} for every get.
 */
public final class BatteryInfoProvider_Factory implements Factory<BatteryInfoProvider> {
  private final Provider<Context> contextProvider;

  public BatteryInfoProvider_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BatteryInfoProvider get() {
    // The context is fetched on every call, not cached; a null context makes the
    // BatteryInfoProvider constructor throw NullPointerException.
    return new BatteryInfoProvider(contextProvider.get());
  }

  public static BatteryInfoProvider_Factory create(Provider<Context> contextProvider) {
    return new BatteryInfoProvider_Factory(contextProvider);
  }
}
