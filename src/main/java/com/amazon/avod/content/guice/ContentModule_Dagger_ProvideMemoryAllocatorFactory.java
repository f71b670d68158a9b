/*
 * Supplies the MemoryAllocator binding. get() fetches a PlaybackNativeLibrariesLoader and passes
 * it to the module's provideMemoryAllocator method, rejecting a null result. The memory-backed
 * store factory consumes a MemoryAllocator provider of this type.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.MemoryAllocator;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideMemoryAllocatorFactory implements Factory<MemoryAllocator> {
  private final ContentModule_Dagger module;

  /**
   * Held as a provider, so the loader is fetched only when get() runs, not when the factory is
   * built.
   */
  private final Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider;

  public ContentModule_Dagger_ProvideMemoryAllocatorFactory(ContentModule_Dagger module, Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    this.module = module;
    this.nativeLibrariesLoaderProvider = nativeLibrariesLoaderProvider;
  }

  @Override
  public MemoryAllocator get() {
    return provideInstance(module, nativeLibrariesLoaderProvider);
  }

  public static MemoryAllocator provideInstance(ContentModule_Dagger module, Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    // A fresh loader is requested on every call. Whether it is the same object each time depends
    // on that provider, not on this class.
    return proxyProvideMemoryAllocator(module, nativeLibrariesLoaderProvider.get());
  }

  public static ContentModule_Dagger_ProvideMemoryAllocatorFactory create(ContentModule_Dagger module, Provider<PlaybackNativeLibrariesLoader> nativeLibrariesLoaderProvider) {
    return new ContentModule_Dagger_ProvideMemoryAllocatorFactory(module, nativeLibrariesLoaderProvider);
  }

  public static MemoryAllocator proxyProvideMemoryAllocator(ContentModule_Dagger instance, PlaybackNativeLibrariesLoader nativeLibrariesLoader) {
    // A null allocator from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideMemoryAllocator(nativeLibrariesLoader), "Cannot return null from a non-@Nullable @Provides method");
  }
}
