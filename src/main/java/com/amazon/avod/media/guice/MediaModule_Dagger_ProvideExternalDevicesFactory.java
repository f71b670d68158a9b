/*
 * Supplies ExternalDevices on demand by taking an AndroidPlatform from its provider and passing it
 * through the module's provideExternalDevices. get rejects a null result, while the static proxy
 * calls the module method directly with no check.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.ExternalDevices;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class MediaModule_Dagger_ProvideExternalDevicesFactory implements Factory<ExternalDevices> {
  private final MediaModule_Dagger module;

  private final Provider<AndroidPlatform> platformProvider;

  public MediaModule_Dagger_ProvideExternalDevicesFactory(MediaModule_Dagger module, Provider<AndroidPlatform> platformProvider) {
    this.module = module;
    this.platformProvider = platformProvider;
  }

  @Override
  public ExternalDevices get() {
    // The provider is asked for a platform on every call, so any caching comes from that
    // provider's scope. A null result from the module throws NullPointerException with the given
    // message.
    return Preconditions.checkNotNull(module.provideExternalDevices(platformProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ExternalDevices> create(MediaModule_Dagger module, Provider<AndroidPlatform> platformProvider) {
    return new MediaModule_Dagger_ProvideExternalDevicesFactory(module, platformProvider);
  }

  /** Proxies {@link MediaModule_Dagger#provideExternalDevices(AndroidPlatform)}. */
  public static ExternalDevices proxyProvideExternalDevices(MediaModule_Dagger module, AndroidPlatform platform) {
    // Unlike get, this path does not check for null, so it returns whatever the module method
    // returns.
    return module.provideExternalDevices(platform);
  }
}
