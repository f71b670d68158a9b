/*
 * Builds a DrmLicenseCleaner from three providers held from construction, asking each provider for
 * its value anew on every get, so how long a cleaner's parts live follows whatever scoping those
 * providers apply.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.playready.PlayReadyLicensingService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

/**
 * Creates a {@link DrmLicenseCleaner} for every get.
 */
public final class DrmLicenseCleaner_Factory implements Factory<DrmLicenseCleaner> {
  private final Provider<BaseDrmSystem> drmSystemProvider;
  private final Provider<PlayReadyLicensingService> licensingServiceProvider;
  private final Provider<ExecutorService> executorProvider;

  public DrmLicenseCleaner_Factory(Provider<BaseDrmSystem> drmSystemProvider,
      Provider<PlayReadyLicensingService> licensingServiceProvider,
      Provider<ExecutorService> executorProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.licensingServiceProvider = licensingServiceProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public DrmLicenseCleaner get() {
    // Nothing is cached: two gets construct two cleaners, each from fresh provider calls made in
    // the order DRM system, licensing service, executor.
    return new DrmLicenseCleaner(drmSystemProvider.get(), licensingServiceProvider.get(), executorProvider.get());
  }

  /**
   * Static creation mirrors the constructor, storing the providers without calling them.
   */
  public static DrmLicenseCleaner_Factory create(Provider<BaseDrmSystem> drmSystemProvider,
      Provider<PlayReadyLicensingService> licensingServiceProvider,
      Provider<ExecutorService> executorProvider) {
    return new DrmLicenseCleaner_Factory(drmSystemProvider, licensingServiceProvider, executorProvider);
  }
}
