/*
 * Supplies the smooth streaming session factory to injection by holding one Provider per
 * constructor dependency and asking each for its value only when get() runs. get() passes the nine
 * values, in the constructor's parameter order, to the static new… method, which calls the
 * constructor directly; create() is the static way to build this class from the same nine
 * providers. Nothing is cached here, so each get() call builds a fresh session factory, and that
 * factory builds its own fragment parser, manifest parser and heuristics provider from the library
 * loader. Reuse of one instance depends on whatever wraps this class.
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
 * Builds the smooth streaming session factory from the media system's shared stores and services.
 */
public final class SmoothStreamingDashHeuristicsContentSesionFactory_Factory implements Factory<SmoothStreamingDashHeuristicsContentSesionFactory> {
  /**
   * The nine provider fields are set once in the constructor and read only in get(), so a
   * dependency is resolved when a session factory is built, not when this class is built.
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
   * Stores each provider as given and calls none of them, so building this class builds no
   * dependency.
   */
  public SmoothStreamingDashHeuristicsContentSesionFactory_Factory(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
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

  /**
   * Asks each provider for one value, left to right as Java evaluates arguments, so the network
   * history manager is resolved first and the file-backed content store last; a provider that
   * throws stops the build before the constructor runs.
   */
  @Override
  public SmoothStreamingDashHeuristicsContentSesionFactory get() {
    return newSmoothStreamingDashHeuristicsContentSesionFactory(networkHistoryManagerProvider.get(), sharedContextProvider.get(), downloadServiceProvider.get(), fileSystemProvider.get(), mediaProfilerProvider.get(), smoothStreamingContentStoreProvider.get(), libraryLoaderProvider.get(), rendererSchemeControllerProvider.get(), fileBackedContentStoreProvider.get());
  }

  /**
   * Same result as the constructor, reached through a static method that takes the providers in
   * the same order.
   */
  public static SmoothStreamingDashHeuristicsContentSesionFactory_Factory create(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider) {
    return new SmoothStreamingDashHeuristicsContentSesionFactory_Factory(networkHistoryManagerProvider, sharedContextProvider, downloadServiceProvider, fileSystemProvider, mediaProfilerProvider, smoothStreamingContentStoreProvider, libraryLoaderProvider, rendererSchemeControllerProvider, fileBackedContentStoreProvider);
  }

  /** Proxies {@link SmoothStreamingDashHeuristicsContentSesionFactory#SmoothStreamingDashHeuristicsContentSesionFactory(NetworkHistoryManager, MediaSystemSharedContext, DownloadService, FileSystem, MediaProfiler, SmoothStreamingContentStore, PlaybackNativeLibrariesLoader, RendererSchemeController, FileBackedContentStore)}. */
  public static SmoothStreamingDashHeuristicsContentSesionFactory newSmoothStreamingDashHeuristicsContentSesionFactory(NetworkHistoryManager networkHistoryManager, MediaSystemSharedContext sharedContext, DownloadService downloadService, FileSystem fileSystem, MediaProfiler mediaProfiler, SmoothStreamingContentStore smoothStreamingContentStore, PlaybackNativeLibrariesLoader libraryLoader, RendererSchemeController rendererSchemeController, FileBackedContentStore fileBackedContentStore) {
    // Takes already-resolved values, so code that holds the dependencies themselves can build the
    // session factory without providers; the constructor hands the library loader to each parser
    // and heuristics object it creates.
    return new SmoothStreamingDashHeuristicsContentSesionFactory(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler, smoothStreamingContentStore, libraryLoader, rendererSchemeController, fileBackedContentStore);
  }
}
