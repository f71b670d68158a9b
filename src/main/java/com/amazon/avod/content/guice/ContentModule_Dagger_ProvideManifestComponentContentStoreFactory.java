/*
 * Supplies the DynamicManifestContentStore binding by calling the module's no-argument
 * provideManifestComponentContentStore method and rejecting a null result. It depends on no other
 * binding.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.DynamicManifestContentStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContentModule_Dagger_ProvideManifestComponentContentStoreFactory implements Factory<DynamicManifestContentStore> {
  private final ContentModule_Dagger module;

  public ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(ContentModule_Dagger module) {
    this.module = module;
  }

  @Override
  public DynamicManifestContentStore get() {
    return provideInstance(module);
  }

  /**
   * Nothing is cached, so each call reaches the module method again.
   */
  public static DynamicManifestContentStore provideInstance(ContentModule_Dagger module) {
    return proxyProvideManifestComponentContentStore(module);
  }

  public static ContentModule_Dagger_ProvideManifestComponentContentStoreFactory create(ContentModule_Dagger module) {
    return new ContentModule_Dagger_ProvideManifestComponentContentStoreFactory(module);
  }

  public static DynamicManifestContentStore proxyProvideManifestComponentContentStore(ContentModule_Dagger instance) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideManifestComponentContentStore(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
