/*
 * Dagger factory that creates a new VolumeManager from the Context provider on each get(). create
 * and newVolumeManager let generated code build one from a provider or from a Context directly.
 */
package com.amazon.avod.media.framework.volume;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class VolumeManager_Factory implements Factory<VolumeManager> {
  private final Provider<Context> contextProvider;

  public VolumeManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public VolumeManager get() {
    return provideInstance(contextProvider);
  }

  public static VolumeManager provideInstance(Provider<Context> contextProvider) {
    // The provider is read on every call, so nothing is cached here.
    return new VolumeManager(contextProvider.get());
  }

  public static VolumeManager_Factory create(Provider<Context> contextProvider) {
    return new VolumeManager_Factory(contextProvider);
  }

  public static VolumeManager newVolumeManager(Context context) {
    return new VolumeManager(context);
  }
}
