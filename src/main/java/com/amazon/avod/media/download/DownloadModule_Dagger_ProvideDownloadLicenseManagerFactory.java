/*
 * Supplies a DownloadLicenseManager to the dependency graph by passing a DRM system and a QoS
 * event reporter factory, taken from two Providers, into the module's
 * provideDownloadLicenseManager. Each get call fetches fresh provider values and calls the module
 * again. A null result is rejected by checkNotNull. The static proxy calls the module directly
 * with the values it is given.
 */
package com.amazon.avod.media.download;

import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory
    implements Factory<DownloadLicenseManager> {
  private final DownloadModule_Dagger module;

  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<QosEventReporterFactory> eventReporterFactoryProvider;

  public DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(
      DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    // Only stores references; the providers are first queried in get.
    this.module = module;
    this.drmSystemProvider = drmSystemProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public DownloadLicenseManager get() {
    // A null from the module throws NullPointerException with this message instead of reaching the
    // caller.
    return Preconditions.checkNotNull(
        module.provideDownloadLicenseManager(
            drmSystemProvider.get(), eventReporterFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DownloadLicenseManager> create(
      DownloadModule_Dagger module,
      Provider<BaseDrmSystem> drmSystemProvider,
      Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    return new DownloadModule_Dagger_ProvideDownloadLicenseManagerFactory(
        module, drmSystemProvider, eventReporterFactoryProvider);
  }

  /**
   * Proxies {@link DownloadModule_Dagger#provideDownloadLicenseManager(BaseDrmSystem,
   * QosEventReporterFactory)}.
   */
  public static DownloadLicenseManager proxyProvideDownloadLicenseManager(
      DownloadModule_Dagger instance,
      BaseDrmSystem drmSystem,
      QosEventReporterFactory eventReporterFactory) {
    // Unlike get, there is no null check here, so a null from the module is returned as is.
    return instance.provideDownloadLicenseManager(drmSystem, eventReporterFactory);
  }
}
