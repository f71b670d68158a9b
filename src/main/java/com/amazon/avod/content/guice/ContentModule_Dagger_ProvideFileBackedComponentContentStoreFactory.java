/*
 * Supplies the FileBackedContentStore binding. It fetches an Android Context, a FileSystem and an
 * ExecutorService from their providers and hands all three to the module's
 * provideFileBackedComponentContentStore method. The memory-backed, single-file and
 * media-component factories each take a provider of this same type as input. A null result is
 * rejected with a NullPointerException.
 */
package com.amazon.avod.content.guice;

import android.content.Context;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.media.framework.platform.FileSystem;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import java.util.concurrent.ExecutorService;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory implements Factory<FileBackedContentStore> {
  private final ContentModule_Dagger module;

  private final Provider<Context> contextProvider;

  private final Provider<FileSystem> fileSystemProvider;

  private final Provider<ExecutorService> executorProvider;

  /**
   * Only the providers are stored. Nothing is fetched until get() runs, so building the factory
   * touches none of the context, file system or executor.
   */
  public ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(ContentModule_Dagger module, Provider<Context> contextProvider, Provider<FileSystem> fileSystemProvider, Provider<ExecutorService> executorProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.fileSystemProvider = fileSystemProvider;
    this.executorProvider = executorProvider;
  }

  @Override
  public FileBackedContentStore get() {
    return provideInstance(module, contextProvider, fileSystemProvider, executorProvider);
  }

  public static FileBackedContentStore provideInstance(ContentModule_Dagger module, Provider<Context> contextProvider, Provider<FileSystem> fileSystemProvider, Provider<ExecutorService> executorProvider) {
    // Java evaluates arguments left to right: the context first, then the file system, then the
    // executor. If an earlier provider throws, the later ones are never called.
    return proxyProvideFileBackedComponentContentStore(module, contextProvider.get(), fileSystemProvider.get(), executorProvider.get());
  }

  public static ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory create(ContentModule_Dagger module, Provider<Context> contextProvider, Provider<FileSystem> fileSystemProvider, Provider<ExecutorService> executorProvider) {
    return new ContentModule_Dagger_ProvideFileBackedComponentContentStoreFactory(module, contextProvider, fileSystemProvider, executorProvider);
  }

  public static FileBackedContentStore proxyProvideFileBackedComponentContentStore(ContentModule_Dagger instance, Context context, FileSystem fileSystem, ExecutorService executor) {
    // Fails with a NullPointerException carrying this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideFileBackedComponentContentStore(context, fileSystem, executor), "Cannot return null from a non-@Nullable @Provides method");
  }
}
