/*
 * Dagger Factory that builds ContentAccessorFactory instances through its public constructor. It
 * holds one Provider for each of that constructor's twelve parameters. Nothing is resolved until
 * get() runs, and each call to get() asks every provider for a value and constructs a new
 * ContentAccessorFactory, with no caching here. The static create method builds the same object as
 * the constructor and returns it typed as the Factory interface.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.playback.capability.DeviceCapability;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class ContentAccessorFactory_Factory implements Factory<ContentAccessorFactory> {
  /**
   * Each provider lines up by position with one parameter of ContentAccessorFactory's public
   * constructor, so adding, removing or reordering a parameter there means changing the fields,
   * both constructors here, create and get together.
   */
  private final Provider<ContentManagementEventBus> eventBusProvider;
  private final Provider<DefaultQualityConfiguration> defaultConfigurationProvider;
  private final Provider<DownloadService> downloadServiceProvider;
  private final Provider<ExecutorService> executorProvider;
  private final Provider<FileSystem> fileSystemProvider;
  private final Provider<Mp4FragmentParser> parserProvider;
  private final Provider<SmoothStreamingContentStore> contentStoreProvider;
  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;
  private final Provider<DeviceCapability> deviceCapabilityProvider;
  private final Provider<ContentSessionConfiguration> sessionConfigurationProvider;
  private final Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider;
  /**
   * The pool provider is typed with the generic SurgingResourcePool<GrowableBuffer>, matching the
   * constructor parameter exactly.
   */
  private final Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider;

  /**
   * Stores the providers without null checks and without calling them; a null provider only fails
   * when get() dereferences it.
   */
  public ContentAccessorFactory_Factory(
      Provider<ContentManagementEventBus> eventBusProvider,
      Provider<DefaultQualityConfiguration> defaultConfigurationProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<Mp4FragmentParser> parserProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<DeviceCapability> deviceCapabilityProvider,
      Provider<ContentSessionConfiguration> sessionConfigurationProvider,
      Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider,
      Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider) {
    this.eventBusProvider = eventBusProvider;
    this.defaultConfigurationProvider = defaultConfigurationProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.executorProvider = executorProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.parserProvider = parserProvider;
    this.contentStoreProvider = contentStoreProvider;
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.deviceCapabilityProvider = deviceCapabilityProvider;
    this.sessionConfigurationProvider = sessionConfigurationProvider;
    this.heuristicConfigProvider = heuristicConfigProvider;
    this.bufferPoolProvider = bufferPoolProvider;
  }

  /**
   * Java evaluates the arguments left to right, so the providers are queried once each in
   * parameter order. Whether repeated calls share dependencies depends on what each provider
   * returns. A null value from any provider is rejected by ContentAccessorFactory's checkNotNull
   * calls, not here.
   */
  @Override
  public ContentAccessorFactory get() {
    return new ContentAccessorFactory(
        eventBusProvider.get(),
        defaultConfigurationProvider.get(),
        downloadServiceProvider.get(),
        executorProvider.get(),
        fileSystemProvider.get(),
        parserProvider.get(),
        contentStoreProvider.get(),
        networkHistoryManagerProvider.get(),
        deviceCapabilityProvider.get(),
        sessionConfigurationProvider.get(),
        heuristicConfigProvider.get(),
        bufferPoolProvider.get());
  }

  /**
   * Static equivalent of the constructor, with the providers in the same order.
   */
  public static Factory<ContentAccessorFactory> create(
      Provider<ContentManagementEventBus> eventBusProvider,
      Provider<DefaultQualityConfiguration> defaultConfigurationProvider,
      Provider<DownloadService> downloadServiceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<FileSystem> fileSystemProvider,
      Provider<Mp4FragmentParser> parserProvider,
      Provider<SmoothStreamingContentStore> contentStoreProvider,
      Provider<NetworkHistoryManager> networkHistoryManagerProvider,
      Provider<DeviceCapability> deviceCapabilityProvider,
      Provider<ContentSessionConfiguration> sessionConfigurationProvider,
      Provider<SmoothStreamingHeuristicConfig> heuristicConfigProvider,
      Provider<SurgingResourcePool<GrowableBuffer>> bufferPoolProvider) {
    return new ContentAccessorFactory_Factory(
        eventBusProvider,
        defaultConfigurationProvider,
        downloadServiceProvider,
        executorProvider,
        fileSystemProvider,
        parserProvider,
        contentStoreProvider,
        networkHistoryManagerProvider,
        deviceCapabilityProvider,
        sessionConfigurationProvider,
        heuristicConfigProvider,
        bufferPoolProvider);
  }
}
