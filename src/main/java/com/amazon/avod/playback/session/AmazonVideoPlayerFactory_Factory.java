/*
 * Builds an AmazonVideoPlayerFactory from the shared media context and a power-management lock
 * factory, taking both from their providers on each get, so every call yields a new factory.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates an {@link AmazonVideoPlayerFactory} for every get.
 */
public final class AmazonVideoPlayerFactory_Factory implements Factory<AmazonVideoPlayerFactory> {
  private final Provider<MediaSystemSharedContext> contextProvider;
  private final Provider<PowerManagementLockFactory> lockFactoryProvider;

  /**
   * Stores both providers without calling or checking them.
   */
  public AmazonVideoPlayerFactory_Factory(Provider<MediaSystemSharedContext> contextProvider, Provider<PowerManagementLockFactory> lockFactoryProvider) {
    this.contextProvider = contextProvider;
    this.lockFactoryProvider = lockFactoryProvider;
  }

  @Override
  public AmazonVideoPlayerFactory get() {
    // The context provider is called before the lock factory provider; if it throws, the second is
    // never called.
    return new AmazonVideoPlayerFactory(contextProvider.get(), lockFactoryProvider.get());
  }

  public static AmazonVideoPlayerFactory_Factory create(Provider<MediaSystemSharedContext> contextProvider, Provider<PowerManagementLockFactory> lockFactoryProvider) {
    return new AmazonVideoPlayerFactory_Factory(contextProvider, lockFactoryProvider);
  }
}
