/*
 * Builds AdUriProxy instances for Dagger from four providers. The constructor only stores the
 * providers. get() pulls one value from each provider in a fixed order (download service, file
 * system, executor, QoS service) and passes them to the AdUriProxy constructor. The static
 * create() builds the same factory as the constructor does.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.playback.QOSCommunicationService;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class AdUriProxy_Factory implements Factory<AdUriProxy> {
  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ExecutorService> executorServiceProvider;

  private final Provider<QOSCommunicationService> qosCommunicationServiceProvider;

  public AdUriProxy_Factory(Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.executorServiceProvider = executorServiceProvider;
    this.qosCommunicationServiceProvider = qosCommunicationServiceProvider;
  }

  @Override
  public AdUriProxy get() {
    // Each call builds a new AdUriProxy and calls get() on every provider again, so whether the
    // dependencies are shared depends on the bindings behind those providers.
    return new AdUriProxy(
        downloadServiceProvider.get(),
        fileSystemProvider.get(),
        executorServiceProvider.get(),
        qosCommunicationServiceProvider.get());
  }

  public static Factory<AdUriProxy> create(Provider<DownloadService> downloadServiceProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<ExecutorService> executorServiceProvider,
      Provider<QOSCommunicationService> qosCommunicationServiceProvider) {
    return new AdUriProxy_Factory(downloadServiceProvider, fileSystemProvider, executorServiceProvider, qosCommunicationServiceProvider);
  }
}
