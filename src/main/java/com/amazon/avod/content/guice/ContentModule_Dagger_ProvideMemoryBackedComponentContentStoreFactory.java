/*
 * Supplies the MemoryBackedContentStore binding. It fetches a MemoryAllocator and a
 * FileBackedContentStore from their providers and passes both to the module's
 * provideMemoryBackedComponentContentStore method. Both inputs are types that other factories here
 * produce: the allocator factory builds a MemoryAllocator from a native libraries loader, and the
 * file-backed factory builds its store from a context, file system and executor. A null result is
 * rejected.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.content.smoothstream.storage.MemoryBackedContentStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory implements Factory<MemoryBackedContentStore> {
  private final ContentModule_Dagger module;

  private final Provider<MemoryAllocator> memoryAllocatorProvider;

  /**
   * Holds the same binding type that the single-file and media-component factories take.
   */
  private final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(ContentModule_Dagger module, Provider<MemoryAllocator> memoryAllocatorProvider, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    this.module = module;
    this.memoryAllocatorProvider = memoryAllocatorProvider;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
  }

  @Override
  public MemoryBackedContentStore get() {
    return provideInstance(module, memoryAllocatorProvider, fileBackedStoreProvider);
  }

  public static MemoryBackedContentStore provideInstance(ContentModule_Dagger module, Provider<MemoryAllocator> memoryAllocatorProvider, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    // The allocator is fetched before the file-backed store. If the allocator provider throws, the
    // file-backed store is never requested.
    return proxyProvideMemoryBackedComponentContentStore(module, memoryAllocatorProvider.get(), fileBackedStoreProvider.get());
  }

  public static ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory create(ContentModule_Dagger module, Provider<MemoryAllocator> memoryAllocatorProvider, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    return new ContentModule_Dagger_ProvideMemoryBackedComponentContentStoreFactory(module, memoryAllocatorProvider, fileBackedStoreProvider);
  }

  public static MemoryBackedContentStore proxyProvideMemoryBackedComponentContentStore(ContentModule_Dagger instance, MemoryAllocator memoryAllocator, FileBackedContentStore fileBackedStore) {
    // Throws NullPointerException with this message when the module returns null, so callers never
    // receive a null store.
    return Preconditions.checkNotNull(instance.provideMemoryBackedComponentContentStore(memoryAllocator, fileBackedStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
