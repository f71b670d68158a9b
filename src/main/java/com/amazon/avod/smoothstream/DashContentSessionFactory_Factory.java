/*
 * Dagger factory that assembles a DashContentSessionFactory from ten dependency providers. The
 * constructor and the static create only store the providers, and nothing is resolved until get.
 * get pulls one value from each provider in the constructor's parameter order and passes them to
 * newDashContentSessionFactory, which calls the constructor. Callers that already hold the ten
 * objects can call newDashContentSessionFactory directly and skip the providers.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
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
 * Builds the DASH streaming session factory from the media system's shared stores and services.
 */
public final class DashContentSessionFactory_Factory implements Factory<DashContentSessionFactory> {
  /**
   * The providers are kept rather than their values, so each dependency is fetched only when get
   * runs. Whether two gets see the same objects depends on how each provider is scoped.
   */
  private final Provider<NetworkHistoryManager> networkHistoryManagerProvider;

  private final Provider<MediaSystemSharedContext> sharedContextProvider;

  private final Provider<DownloadService> downloadServiceProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<MediaProfiler> mediaProfilerProvider;

  /**
   * This provider and the file-backed and single-file store providers supply the three content
   * stores that pass straight through to the session factory. The remaining providers carry the
   * shared media services.
   */
  private final Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider;

  private final Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider;

  private final Provider<RendererSchemeController> rendererSchemeControllerProvider;

  private final Provider<FileBackedContentStore> fileBackedContentStoreProvider;

  /**
   * Its value reaches the DashContentSessionFactory constructor as the last argument.
   */
  private final Provider<SingleFileContentStore> singleFileContentStoreProvider;

  /**
   * Stores the ten providers without null checks. A null provider fails only later, with a
   * NullPointerException when get calls it.
   */
  public DashContentSessionFactory_Factory(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider, Provider<SingleFileContentStore> singleFileContentStoreProvider) {
    this.networkHistoryManagerProvider = networkHistoryManagerProvider;
    this.sharedContextProvider = sharedContextProvider;
    this.downloadServiceProvider = downloadServiceProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.mediaProfilerProvider = mediaProfilerProvider;
    this.smoothStreamingContentStoreProvider = smoothStreamingContentStoreProvider;
    this.libraryLoaderProvider = libraryLoaderProvider;
    this.rendererSchemeControllerProvider = rendererSchemeControllerProvider;
    this.fileBackedContentStoreProvider = fileBackedContentStoreProvider;
    this.singleFileContentStoreProvider = singleFileContentStoreProvider;
  }

  /**
   * Runs whenever the DashContentSessionFactory binding is requested through this factory.
   */
  @Override
  public DashContentSessionFactory get() {
    // Every call builds a new DashContentSessionFactory, and nothing is cached here. Each provider
    // is queried once, left to right, in the constructor's parameter order, so these positions
    // must follow that constructor whenever its parameters change.
    return newDashContentSessionFactory(networkHistoryManagerProvider.get(), sharedContextProvider.get(), downloadServiceProvider.get(), fileSystemProvider.get(), mediaProfilerProvider.get(), smoothStreamingContentStoreProvider.get(), libraryLoaderProvider.get(), rendererSchemeControllerProvider.get(), fileBackedContentStoreProvider.get(), singleFileContentStoreProvider.get());
  }

  /**
   * Static alternative to the constructor that takes the same ten providers in the same order and
   * adds no checks.
   */
  public static DashContentSessionFactory_Factory create(Provider<NetworkHistoryManager> networkHistoryManagerProvider, Provider<MediaSystemSharedContext> sharedContextProvider, Provider<DownloadService> downloadServiceProvider, Provider<FileSystem> fileSystemProvider, Provider<MediaProfiler> mediaProfilerProvider, Provider<SmoothStreamingContentStore> smoothStreamingContentStoreProvider, Provider<PlaybackNativeLibrariesLoader> libraryLoaderProvider, Provider<RendererSchemeController> rendererSchemeControllerProvider, Provider<FileBackedContentStore> fileBackedContentStoreProvider, Provider<SingleFileContentStore> singleFileContentStoreProvider) {
    return new DashContentSessionFactory_Factory(networkHistoryManagerProvider, sharedContextProvider, downloadServiceProvider, fileSystemProvider, mediaProfilerProvider, smoothStreamingContentStoreProvider, libraryLoaderProvider, rendererSchemeControllerProvider, fileBackedContentStoreProvider, singleFileContentStoreProvider);
  }

  /** Proxies {@link DashContentSessionFactory#DashContentSessionFactory(NetworkHistoryManager, MediaSystemSharedContext, DownloadService, FileSystem, MediaProfiler, SmoothStreamingContentStore, PlaybackNativeLibrariesLoader, RendererSchemeController, FileBackedContentStore, SingleFileContentStore)}. */
  public static DashContentSessionFactory newDashContentSessionFactory(NetworkHistoryManager networkHistoryManager, MediaSystemSharedContext sharedContext, DownloadService downloadService, FileSystem fileSystem, MediaProfiler mediaProfiler, SmoothStreamingContentStore smoothStreamingContentStore, PlaybackNativeLibrariesLoader libraryLoader, RendererSchemeController rendererSchemeController, FileBackedContentStore fileBackedContentStore, SingleFileContentStore singleFileContentStore) {
    // Forwards the arguments by position. The list mirrors DashContentSessionFactory's
    // constructor, so reordering or adding a dependency there needs the same change here, in get
    // and in create.
    return new DashContentSessionFactory(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler, smoothStreamingContentStore, libraryLoader, rendererSchemeController, fileBackedContentStore, singleFileContentStore);
  }
}
