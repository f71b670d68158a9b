/*
 * Supplies UserDownloadPlayreadyManager instances to the dependency-injection framework from two
 * providers, which are read anew on every get call.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserDownloadPlayreadyManager_Factory implements Factory<UserDownloadPlayreadyManager> {
  private final Provider<BaseDrmSystem> drmSystemProvider;

  private final Provider<QosEventReporterFactory> eventReporterFactoryProvider;

  public UserDownloadPlayreadyManager_Factory(Provider<BaseDrmSystem> drmSystemProvider, Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    this.drmSystemProvider = drmSystemProvider;
    this.eventReporterFactoryProvider = eventReporterFactoryProvider;
  }

  @Override
  public UserDownloadPlayreadyManager get() {
    // Creates a new manager on each call through the public injecting constructor; any
    // single-instance behaviour has to come from how the caller scopes this factory.
    return new UserDownloadPlayreadyManager(drmSystemProvider.get(), eventReporterFactoryProvider.get());
  }

  /**
   * Static entry point that wraps the two providers without reading them; they are first used when
   * get is called.
   */
  public static Factory<UserDownloadPlayreadyManager> create(Provider<BaseDrmSystem> drmSystemProvider, Provider<QosEventReporterFactory> eventReporterFactoryProvider) {
    return new UserDownloadPlayreadyManager_Factory(drmSystemProvider, eventReporterFactoryProvider);
  }
}
