/*
 * Supplies the licence cleaner as a MediaComponent by passing a DrmLicenseCleaner from its
 * provider through the module method, which returns it typed as a media component for the set of
 * components the module adds it to.
 */
package com.amazon.avod.drm;

import com.amazon.avod.media.framework.MediaComponent;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DrmModule_Dagger_ProvideLicenseCleanerFactory implements Factory<MediaComponent> {
  private final DrmModule_Dagger module;

  private final Provider<DrmLicenseCleaner> licenseCleanerProvider;

  public DrmModule_Dagger_ProvideLicenseCleanerFactory(DrmModule_Dagger module, Provider<DrmLicenseCleaner> licenseCleanerProvider) {
    this.module = module;
    this.licenseCleanerProvider = licenseCleanerProvider;
  }

  @Override
  public MediaComponent get() {
    return provideInstance(module, licenseCleanerProvider);
  }

  public static MediaComponent provideInstance(DrmModule_Dagger module, Provider<DrmLicenseCleaner> licenseCleanerProvider) {
    // Each get asks the cleaner provider again, so repeated gets return the same cleaner only when
    // that provider returns the same one.
    return proxyProvideLicenseCleaner(module, licenseCleanerProvider.get());
  }

  public static DrmModule_Dagger_ProvideLicenseCleanerFactory create(
      DrmModule_Dagger module, Provider<DrmLicenseCleaner> licenseCleanerProvider) {
    return new DrmModule_Dagger_ProvideLicenseCleanerFactory(module, licenseCleanerProvider);
  }

  public static MediaComponent proxyProvideLicenseCleaner(DrmModule_Dagger instance, DrmLicenseCleaner licenseCleaner) {
    // The non-null check turns a null from the module method into an exception carrying this
    // message, instead of handing a null component to the set.
    return Preconditions.checkNotNull(
        instance.provideLicenseCleaner(licenseCleaner), "Cannot return null from a non-@Nullable @Provides method");
  }
}
