/*
 * Supplies the ContentStore binding. get() asks the composite smooth-streaming store provider for
 * an instance, passes it to the module's provideContentStore method and rejects a null result. No
 * instance is kept here, so each get() repeats both calls.
 */
package com.amazon.avod.content.guice;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.smoothstream.storage.CompositeSmoothStreamingContentStore;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContentModule_Dagger_ProvideContentStoreFactory implements Factory<ContentStore> {
  private final ContentModule_Dagger module;

  private final Provider<CompositeSmoothStreamingContentStore> contentStoreProvider;

  public ContentModule_Dagger_ProvideContentStoreFactory(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    this.module = module;
    this.contentStoreProvider = contentStoreProvider;
  }

  @Override
  public ContentStore get() {
    return provideInstance(module, contentStoreProvider);
  }

  public static ContentStore provideInstance(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    // The provider runs before the module method, so a failure while building the composite store
    // surfaces here, before provideContentStore is reached.
    return proxyProvideContentStore(module, contentStoreProvider.get());
  }

  public static ContentModule_Dagger_ProvideContentStoreFactory create(ContentModule_Dagger module, Provider<CompositeSmoothStreamingContentStore> contentStoreProvider) {
    return new ContentModule_Dagger_ProvideContentStoreFactory(module, contentStoreProvider);
  }

  public static ContentStore proxyProvideContentStore(ContentModule_Dagger instance, CompositeSmoothStreamingContentStore contentStore) {
    // A null from the module ends in a NullPointerException with this message, rather than
    // reaching whoever injects ContentStore.
    return Preconditions.checkNotNull(instance.provideContentStore(contentStore), "Cannot return null from a non-@Nullable @Provides method");
  }
}
