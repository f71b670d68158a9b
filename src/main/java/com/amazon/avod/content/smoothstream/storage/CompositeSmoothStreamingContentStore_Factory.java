/*
 * Builds a CompositeSmoothStreamingContentStore from a memory backed store, a file backed store
 * and a dynamic manifest store, each taken from its own provider. The providers are only held
 * until get is called, and each get asks all three again and builds a new composite. Whether those
 * three stores are new or shared between composites depends on what the providers return.
 */
package com.amazon.avod.content.smoothstream.storage;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a {@link CompositeSmoothStreamingContentStore} for every get.
 */
public final class CompositeSmoothStreamingContentStore_Factory implements Factory<CompositeSmoothStreamingContentStore> {
  /**
   * These three providers are stored without calls or null checks, so a missing binding only shows
   * up when get runs.
   */
  private final Provider<MemoryBackedContentStore> memoryBackedStoreProvider;
  private final Provider<FileBackedContentStore> fileBackedStoreProvider;
  private final Provider<DynamicManifestContentStore> manifestContentStoreProvider;

  public CompositeSmoothStreamingContentStore_Factory(Provider<MemoryBackedContentStore> memoryBackedStoreProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider,
      Provider<DynamicManifestContentStore> manifestContentStoreProvider) {
    this.memoryBackedStoreProvider = memoryBackedStoreProvider;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
    this.manifestContentStoreProvider = manifestContentStoreProvider;
  }

  @Override
  public CompositeSmoothStreamingContentStore get() {
    // Arguments go in memory, file, manifest order, which must match the composite constructor's
    // parameter order, since a swapped pair of the same type would not be caught.
    return new CompositeSmoothStreamingContentStore(memoryBackedStoreProvider.get(), fileBackedStoreProvider.get(), manifestContentStoreProvider.get());
  }

  /**
   * Same as calling the constructor; it does no caching of its own.
   */
  public static CompositeSmoothStreamingContentStore_Factory create(Provider<MemoryBackedContentStore> memoryBackedStoreProvider,
      Provider<FileBackedContentStore> fileBackedStoreProvider,
      Provider<DynamicManifestContentStore> manifestContentStoreProvider) {
    return new CompositeSmoothStreamingContentStore_Factory(memoryBackedStoreProvider, fileBackedStoreProvider, manifestContentStoreProvider);
  }
}
