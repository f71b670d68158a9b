/*
 * Lets the dependency injection framework create the Miyagi DASH session factory. It keeps one
 * Provider per constructor dependency, and get() resolves every provider at call time and passes
 * the results to a new factory. create() builds this factory from the providers. The static proxy
 * calls the real constructor directly, so callers that already hold the dependencies can skip the
 * providers.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() builds a new Miyagi DASH session factory; the component does not cache it.
 */
public final class DashMiyagiContentSessionFactory_Factory implements Factory<DashMiyagiContentSessionFactory> {
  /**
   * Providers are stored unresolved. Nothing is fetched until get(), so whatever each provider
   * returns is chosen per call by its own binding.
   */
  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  private final Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider;

  private final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  /**
   * Only stores the providers and resolves none of them, so building this object has no side
   * effects on the dependency graph.
   */
  public DashMiyagiContentSessionFactory_Factory(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.sharedContextProvider = sharedContextProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.smoothStreamingContentStoreProvider = smoothStreamingContentStoreProvider;
    this.libraryLoaderProvider = libraryLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
  }

  @Override
  public DashMiyagiContentSessionFactory get() {
    // Calls each provider once, in constructor parameter order, and always returns a new
    // DashMiyagiContentSessionFactory. Repeated get() calls therefore yield distinct session
    // factories, each with its own parsers and heuristics provider.
    return newDashMiyagiContentSessionFactory(networkHistoryManagerProvider.get(), sharedContextProvider.get(), downloadServiceProvider.get(), fileSystemProvider.get(), mediaProfilerProvider.get(), smoothStreamingContentStoreProvider.get(), libraryLoaderProvider.get(), rendererSchemeControllerProvider.get(), fileBackedContentStoreProvider.get());
  }

  /**
   * Static entry point that just wraps the providers; it calls none of them.
   */
  public static DashMiyagiContentSessionFactory_Factory create(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    return new DashMiyagiContentSessionFactory_Factory(networkHistoryManagerProvider, sharedContextProvider, downloadServiceProvider, fileSystemProvider, mediaProfilerProvider, smoothStreamingContentStoreProvider, libraryLoaderProvider, rendererSchemeControllerProvider, fileBackedContentStoreProvider);
  }

  /** Proxies {@link DashMiyagiContentSessionFactory#DashMiyagiContentSessionFactory(NetworkHistoryManager, MediaSystemSharedContext, DownloadService, FileSystem, MediaProfiler, SmoothStreamingContentStore, PlaybackNativeLibrariesLoader, RendererSchemeController, FileBackedContentStore)}. */
  public static DashMiyagiContentSessionFactory newDashMiyagiContentSessionFactory(NetworkHistoryManager networkHistoryManager, MediaSystemSharedContext sharedContext, DownloadService downloadService, FileSystem fileSystem, MediaProfiler mediaProfiler, SmoothStreamingContentStore smoothStreamingContentStore, PlaybackNativeLibrariesLoader libraryLoader, RendererSchemeController rendererSchemeController, FileBackedContentStore fileBackedContentStore) {
    // Direct construction with already-resolved dependencies, bypassing the providers entirely.
    return new DashMiyagiContentSessionFactory(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler, smoothStreamingContentStore, libraryLoader, rendererSchemeController, fileBackedContentStore);
  }
}
