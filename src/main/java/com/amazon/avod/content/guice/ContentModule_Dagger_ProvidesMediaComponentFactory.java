/*
 * Supplies the MediaComponent binding. get() fetches a FileBackedContentStore and passes it to the
 * module's providesMediaComponent method, rejecting a null result. The component therefore rests
 * on the same binding type as the single-file and memory-backed stores.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.media.framework.MediaComponent;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvidesMediaComponentFactory implements Factory<MediaComponent> {
  private final ContentModule_Dagger module;

  /**
   * Resolved lazily: the file-backed store is requested only when get() runs.
   */
  private final Provider<FileBackedContentStore> fileBackedStoreProvider;

  public ContentModule_Dagger_ProvidesMediaComponentFactory(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    this.module = module;
    this.fileBackedStoreProvider = fileBackedStoreProvider;
  }

  @Override
  public MediaComponent get() {
    return provideInstance(module, fileBackedStoreProvider);
  }

  public static MediaComponent provideInstance(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    // No component is cached here. Each call fetches the store and calls the module again.
    return proxyProvidesMediaComponent(module, fileBackedStoreProvider.get());
  }

  public static ContentModule_Dagger_ProvidesMediaComponentFactory create(ContentModule_Dagger module, Provider<FileBackedContentStore> fileBackedStoreProvider) {
    return new ContentModule_Dagger_ProvidesMediaComponentFactory(module, fileBackedStoreProvider);
  }

  public static MediaComponent proxyProvidesMediaComponent(ContentModule_Dagger instance, FileBackedContentStore fileBackedStore) {
    // Throws NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.providesMediaComponent(fileBackedStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
