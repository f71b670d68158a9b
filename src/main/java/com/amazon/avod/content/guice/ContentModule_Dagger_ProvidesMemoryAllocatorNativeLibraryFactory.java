/*
 * Supplies the LoadableNativeLibrary binding by calling the module's no-argument
 * providesMemoryAllocatorNativeLibrary method and rejecting a null result. It needs no other
 * binding.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.media.framework.libraries.LoadableNativeLibrary;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory implements Factory<LoadableNativeLibrary> {
  private final ContentModule_Dagger module;

  public ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory(ContentModule_Dagger module) {
    this.module = module;
  }

  @Override
  public LoadableNativeLibrary get() {
    return provideInstance(module);
  }

  public static LoadableNativeLibrary provideInstance(ContentModule_Dagger module) {
    // Each call reaches the module method again; nothing is cached here.
    return proxyProvidesMemoryAllocatorNativeLibrary(module);
  }

  public static ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory create(ContentModule_Dagger module) {
    return new ContentModule_Dagger_ProvidesMemoryAllocatorNativeLibraryFactory(module);
  }

  public static LoadableNativeLibrary proxyProvidesMemoryAllocatorNativeLibrary(ContentModule_Dagger instance) {
    // A null from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.providesMemoryAllocatorNativeLibrary(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
