/*
 * Supplies the SingleFileContentStore binding. get() fetches a FileBackedContentStore from its
 * provider and passes it to the module's provideSingleFileComponentContentStore method, rejecting
 * a null result. The single-file store is built on the same binding type that the memory-backed
 * store and media component also take.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory implements Factory<SingleFileContentStore> {
  private final ContentModule_Dagger module;

  /**
   * Resolved only inside get(), so the file-backed store is not built until a single-file store is
   * requested.
   */
  private final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    this.module = module;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
  }

  @Override
  public SingleFileContentStore get() {
    return provideInstance(module, fileBackedStoreProvider);
  }

  public static SingleFileContentStore provideInstance(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    // The provider runs on every call, and its result goes straight to the module method.
    return proxyProvideSingleFileComponentContentStore(module, fileBackedStoreProvider.get());
  }

  public static ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory create(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    return new ContentModule_Dagger_ProvideSingleFileComponentContentStoreFactory(module, fileBackedStoreProvider);
  }

  public static SingleFileContentStore proxyProvideSingleFileComponentContentStore(ContentModule_Dagger instance, FileBackedContentStore fileBackedStore) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideSingleFileComponentContentStore(fileBackedStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
