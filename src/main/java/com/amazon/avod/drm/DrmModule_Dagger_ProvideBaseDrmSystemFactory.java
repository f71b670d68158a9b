/*
 * Supplies the BaseDrmSystem by passing a DrmSystemImpl, obtained from a provider on each request,
 * through the module's provider method.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.DrmSystemImpl;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideBaseDrmSystemFactory implements Factory<BaseDrmSystem> {
  private final DrmModule_Dagger module;

  private final Provider<DrmSystemImpl> drmSystemProvider;

  public DrmModule_Dagger_ProvideBaseDrmSystemFactory(DrmModule_Dagger module, Provider<DrmSystemImpl> drmSystemProvider) {
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
  }

  @Override
  public BaseDrmSystem get() {
    return provideInstance(module, drmSystemProvider);
  }

  public static BaseDrmSystem provideInstance(DrmModule_Dagger module, Provider<DrmSystemImpl> drmSystemProvider) {
    // The implementation provider is called on every get, so whether repeated gets share one
    // instance depends on that provider's scoping.
    return proxyProvideBaseDrmSystem(module, drmSystemProvider.get());
  }

  public static DrmModule_Dagger_ProvideBaseDrmSystemFactory create(
      DrmModule_Dagger module, Provider<DrmSystemImpl> drmSystemProvider) {
    return new DrmModule_Dagger_ProvideBaseDrmSystemFactory(module, drmSystemProvider);
  }

  public static BaseDrmSystem proxyProvideBaseDrmSystem(DrmModule_Dagger instance, DrmSystemImpl drmSystem) {
    // A null returned by the module method becomes an immediate exception with this message, so
    // callers never receive a null DRM system.
    return Preconditions.checkNotNull(
        instance.provideBaseDrmSystem(drmSystem), "Cannot return null from a non-@Nullable @Provides method");
  }
}
