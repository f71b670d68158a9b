/*
 * Provides the PowerManagementLockFactory that the module's providePowerManagementLockFactory
 * builds from an AndroidLockFactory. get() calls the static provideInstance, which fetches the
 * AndroidLockFactory from its provider, and the proxy method then passes it to the module and
 * rejects a null result.
 */
package com.amazon.avod.media.guice;

import com.amazon.avod.media.framework.platform.power.AndroidLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory implements Factory<PowerManagementLockFactory> {
  private final MediaModule_Dagger module;

  /**
   * Consulted only in provideInstance, once per get(), never in the constructor.
   */
  private final Provider<AndroidLockFactory> androidLockFactoryProvider;

  public MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(MediaModule_Dagger module, Provider<AndroidLockFactory> androidLockFactoryProvider) {
    this.module = module;
    this.androidLockFactoryProvider = androidLockFactoryProvider;
  }

  @Override
  public PowerManagementLockFactory get() {
    return provideInstance(module, androidLockFactoryProvider);
  }

  /**
   * Every call repeats the provider lookup and the module call; whether one lock factory is shared
   * is decided outside this class.
   */
  public static PowerManagementLockFactory provideInstance(MediaModule_Dagger module, Provider<AndroidLockFactory> androidLockFactoryProvider) {
    return proxyProvidePowerManagementLockFactory(module, androidLockFactoryProvider.get());
  }

  public static MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory create(MediaModule_Dagger module, Provider<AndroidLockFactory> androidLockFactoryProvider) {
    return new MediaModule_Dagger_ProvidePowerManagementLockFactoryFactory(module, androidLockFactoryProvider);
  }

  /**
   * Dagger's checkNotNull raises NullPointerException with the message below when the module
   * returns null.
   */
  public static PowerManagementLockFactory proxyProvidePowerManagementLockFactory(MediaModule_Dagger instance, AndroidLockFactory androidLockFactory) {
    return Preconditions.checkNotNull(
        instance.providePowerManagementLockFactory(androidLockFactory), "Cannot return null from a non-@Nullable @Provides method");
  }
}
